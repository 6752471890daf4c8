/*
 * Maps a mobile country code and network code to a country and carrier name without any network
 * access, and judges whether the pair is plausible. The countries map is filled once through a
 * small local helper that lets one country take several MCCs. The carriers table is built by nets,
 * which parses space-separated MNC strings into one MNC-to-name map per MCC. carrierName reads
 * only the carrier table, while checkCarrier consults countries, then carriers, then the MNC, and
 * stops at the first missing entry. Both are plain reads of maps that are built when the object is
 * first used and never changed afterwards, so the order of calls does not matter.
 */
package app.diagnostics

/**
 * Offline MCC/MNC table: the country of every assigned MCC and the registered networks of the
 * main carriers in a few countries. checkCarrier calls a code "invalid" (fake) when its MCC is not
 * assigned, or when its country has a carrier list here and the MNC is not on it.
 */
object CarrierLookup {

    /** MCC -> country (ITU-T E.212). */
    val countries: Map<Int, String> = buildMap {
        // Lets one call register a country under several MCCs, as United States does below. The
        // inner put(it, country) passes an Int and then a String, which does not fit this helper's
        // parameters, so it resolves to the map's own put. If an MCC were listed twice, the later
        // country would replace the earlier one.
        fun put(country: String, vararg mccs: Int) = mccs.forEach { put(it, country) }
        put("Greece", 202); put("Netherlands", 204); put("Belgium", 206); put("France", 208)
        put("Monaco", 212); put("Andorra", 213); put("Spain", 214); put("Hungary", 216)
        put("Bosnia and Herzegovina", 218); put("Croatia", 219); put("Serbia", 220); put("Kosovo", 221)
        put("Italy", 222); put("Vatican", 225); put("Romania", 226); put("Switzerland", 228)
        put("Czech Republic", 230); put("Slovakia", 231); put("Austria", 232)
        // Both 234 and 235 resolve to United Kingdom, but only 234 has a carrier list. So
        // checkCarrier(235, n) is valid for any n with no carrier name, while checkCarrier(234,
        // 99) is invalid.
        put("United Kingdom", 234, 235); put("Denmark", 238); put("Sweden", 240); put("Norway", 242)
        put("Finland", 244); put("Lithuania", 246); put("Latvia", 247); put("Estonia", 248)
        put("Russia", 250); put("Ukraine", 255); put("Belarus", 257); put("Moldova", 259)
        put("Poland", 260); put("Germany", 262); put("Gibraltar", 266); put("Portugal", 268)
        put("Luxembourg", 270); put("Ireland", 272); put("Iceland", 274); put("Albania", 276)
        put("Malta", 278); put("Cyprus", 280); put("Georgia", 282); put("Armenia", 283)
        put("Bulgaria", 284); put("Turkey", 286); put("Faroe Islands", 288); put("Greenland", 290)
        put("San Marino", 292); put("Slovenia", 293); put("North Macedonia", 294)
        put("Liechtenstein", 295); put("Montenegro", 297)
        // Any code left out of this map, for example 201, is treated by checkCarrier as unassigned
        // and reported invalid with the country Unknown.
        put("Canada", 302); put("Saint Pierre and Miquelon", 308)
        // Seven MCCs name the United States, but only 310 and 311 have carrier lists, so 312 to
        // 316 take the valid-without-carrier branch whatever their MNC.
        put("United States", 310, 311, 312, 313, 314, 315, 316); put("Puerto Rico", 330)
        put("US Virgin Islands", 332); put("Mexico", 334); put("Jamaica", 338); put("French Antilles", 340)
        put("Barbados", 342); put("Antigua and Barbuda", 344); put("Cayman Islands", 346)
        put("British Virgin Islands", 348); put("Bermuda", 350); put("Grenada", 352); put("Montserrat", 354)
        put("Saint Kitts and Nevis", 356); put("Saint Lucia", 358); put("Saint Vincent and the Grenadines", 360)
        put("Curacao", 362); put("Aruba", 363); put("Bahamas", 364); put("Anguilla", 365)
        put("Dominica", 366); put("Cuba", 368); put("Dominican Republic", 370); put("Haiti", 372)
        put("Trinidad and Tobago", 374); put("Turks and Caicos Islands", 376)
        put("Azerbaijan", 400); put("Kazakhstan", 401); put("Bhutan", 402); put("India", 404, 405, 406)
        put("Pakistan", 410); put("Afghanistan", 412); put("Sri Lanka", 413); put("Myanmar", 414)
        put("Lebanon", 415); put("Jordan", 416); put("Syria", 417); put("Iraq", 418); put("Kuwait", 419)
        put("Saudi Arabia", 420); put("Yemen", 421); put("Oman", 422)
        put("United Arab Emirates", 424, 430, 431); put("Israel", 425); put("Bahrain", 426)
        put("Qatar", 427); put("Mongolia", 428); put("Nepal", 429); put("Iran", 432)
        put("Uzbekistan", 434); put("Tajikistan", 436); put("Kyrgyzstan", 437); put("Turkmenistan", 438)
        put("Japan", 440, 441); put("South Korea", 450); put("Vietnam", 452); put("Hong Kong", 454)
        put("Macau", 455); put("Cambodia", 456); put("Laos", 457); put("China", 460, 461)
        put("Taiwan", 466); put("North Korea", 467); put("Bangladesh", 470); put("Maldives", 472)
        put("Malaysia", 502); put("Australia", 505); put("Indonesia", 510); put("Timor-Leste", 514)
        put("Philippines", 515); put("Thailand", 520); put("Singapore", 525); put("Brunei", 528)
        put("New Zealand", 530); put("Nauru", 536); put("Papua New Guinea", 537); put("Tonga", 539)
        put("Solomon Islands", 540); put("Vanuatu", 541); put("Fiji", 542); put("Wallis and Futuna", 543)
        put("American Samoa", 544); put("Kiribati", 545); put("New Caledonia", 546)
        put("French Polynesia", 547); put("Cook Islands", 548); put("Samoa", 549); put("Micronesia", 550)
        put("Marshall Islands", 551); put("Palau", 552); put("Tuvalu", 553); put("Niue", 555)
        put("Egypt", 602); put("Algeria", 603); put("Morocco", 604); put("Tunisia", 605); put("Libya", 606)
        put("Gambia", 607); put("Senegal", 608); put("Mauritania", 609); put("Mali", 610); put("Guinea", 611)
        put("Ivory Coast", 612); put("Burkina Faso", 613); put("Niger", 614); put("Togo", 615)
        put("Benin", 616); put("Mauritius", 617); put("Liberia", 618); put("Sierra Leone", 619)
        put("Ghana", 620); put("Nigeria", 621); put("Chad", 622); put("Central African Republic", 623)
        put("Cameroon", 624); put("Cape Verde", 625); put("Sao Tome and Principe", 626)
        put("Equatorial Guinea", 627); put("Gabon", 628); put("Republic of the Congo", 629)
        put("DR Congo", 630); put("Angola", 631); put("Guinea-Bissau", 632); put("Seychelles", 633)
        put("Sudan", 634); put("Rwanda", 635); put("Ethiopia", 636); put("Somalia", 637); put("Djibouti", 638)
        put("Kenya", 639); put("Tanzania", 640); put("Uganda", 641); put("Burundi", 642)
        put("Mozambique", 643); put("Zambia", 645); put("Madagascar", 646); put("Reunion", 647)
        put("Zimbabwe", 648); put("Namibia", 649); put("Malawi", 650); put("Lesotho", 651)
        put("Botswana", 652); put("Eswatini", 653); put("Comoros", 654); put("South Africa", 655)
        put("Eritrea", 657); put("South Sudan", 659)
        put("Belize", 702); put("Guatemala", 704); put("El Salvador", 706); put("Honduras", 708)
        put("Nicaragua", 710); put("Costa Rica", 712); put("Panama", 714); put("Peru", 716)
        put("Argentina", 722); put("Brazil", 724); put("Chile", 730); put("Colombia", 732)
        put("Venezuela", 734); put("Bolivia", 736); put("Guyana", 738); put("Ecuador", 740)
        put("French Guiana", 742); put("Paraguay", 744); put("Suriname", 746); put("Uruguay", 748)
        put("Falkland Islands", 750)
    }

    /** "Name" to "MNC MNC ..." pairs -> MNC -> name. */
    private fun nets(vararg e: Pair<String, String>): Map<Int, String> =
        e.flatMap { (name, mncs) -> mncs.split(' ').map { it.toInt() to name } }.toMap()

    /** MCC -> MNC -> carrier, for the countries whose main networks are listed. */
    private val carriers: Map<Int, Map<Int, String>> = mapOf(
        310 to nets(
            "Verizon" to "4 10 12 13 590 890 910",
            "AT&T" to "30 70 80 90 150 170 280 380 410 560 680 950",
            "T-Mobile" to "120 160 200 210 220 230 240 250 260 270 310 490 660 800"),
        311 to nets(
            "Verizon" to "110 270 271 272 273 274 275 276 277 278 279 280 281 282 283 284 285 286 287 288 289 " +
                "480 481 482 483 484 485 486 487 488 489",
            "AT&T" to "180", "T-Mobile" to "490 870 880 882", "U.S. Cellular" to "580"),
        302 to nets("Telus" to "220 221", "Bell" to "610 640", "Rogers" to "370 720",
            "Freedom Mobile" to "490", "Videotron" to "500", "SaskTel" to "780"),
        234 to nets("O2" to "2 10 11", "Vodafone" to "15", "Three" to "20", "EE" to "30 31 32 33 34"),
        262 to nets("Telekom" to "1 6", "Vodafone" to "2 4 9", "O2" to "3 5 7 8 77", "1&1" to "23"),
        208 to nets("Orange" to "1 2", "SFR" to "10 11 13", "Free Mobile" to "15 16",
            "Bouygues Telecom" to "20 21 88"),
        204 to nets("Vodafone" to "4", "KPN" to "8", "Odido" to "16 20"),
        214 to nets("Vodafone" to "1", "Orange" to "3", "Yoigo" to "4", "Movistar" to "7"),
        222 to nets("TIM" to "1", "Vodafone" to "10", "Iliad" to "50", "WindTre" to "88 99"),
        505 to nets("Telstra" to "1", "Optus" to "2", "Vodafone" to "3"),
    )

    /** Carrier name, or null when the MCC/MNC pair is not in the table. */
    fun carrierName(mcc: Int, mnc: Int): String? = carriers[mcc]?.get(mnc)

    /**
     * Returns (valid, country, carrier, message) through a chain of early returns, where each step
     * needs the previous lookup to succeed. Both codes are Ints, so an MNC written with leading
     * zeros such as 004 matches the same entry as 4, which is Verizon under 310.
     */
    fun checkCarrier(mcc: Int, mnc: Int): ValidationResult {
        // First gate: an MCC missing from countries, such as 999, is invalid whatever the MNC,
        // with Unknown as the country and no carrier.
        val country = countries[mcc]
            ?: return ValidationResult(false, "Unknown", null, "MCC $mcc is not assigned to any country")
        // A known country without a carrier table is accepted rather than rejected, since there is
        // nothing to check the MNC against. For example, 404 gives valid India with a null
        // carrier.
        val networks = carriers[mcc]
            ?: return ValidationResult(true, country, null, "MCC $mcc is $country (carrier list not available)")
        // Only here can a known MCC still fail: 310 with 999 returns invalid United States,
        // because that MNC is on none of the three 310 lists.
        val carrier = networks[mnc]
            ?: return ValidationResult(false, country, null, "MNC $mnc is not a registered network in $country (MCC $mcc)")
        // Full match: 310 with 410 yields valid, United States, AT&T and the message "AT&T, United
        // States".
        return ValidationResult(true, country, carrier, "$carrier, $country")
    }
}
