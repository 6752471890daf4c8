package lanremex

/** Signal history holder a JammingDetector may be given; the detector keeps its own readings. */
class SignalTracker
