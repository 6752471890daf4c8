/*
 * Runs as a coroutine body that renders a TrustAssessment on the detection screen. If the
 * fragment's binding still exists, it picks a color and a symbol from the assessment's tier and
 * sets the headline and description. It then lists the checks one per line and, when warnings
 * exist, appends them beneath the description. The fragment, assessment and context are captured
 * at construction and copied by create into each new instance.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;

import app.CoroutineHelpersKt;
import app.diagnostics.RiskTier;
import app.diagnostics.TrustAssessment;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.Pair;
import kotlin.Unit;
import com.priretor.R;
import com.priretor.databinding.DetectionBinding;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import androidx.core.content.ContextCompat;

import kotlinx.coroutines.CoroutineScope;

public final class TierDisplayCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
   public final TrustAssessment assessment;
   public final Context context;
   public final DetectionFragment fragment;

   public TierDisplayCoroutine(DetectionFragment fragment, TrustAssessment assessment, Context context, Continuation continuation) {
      super(2, continuation);
      this.fragment = fragment;
      this.assessment = assessment;
      this.context = context;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      return new TierDisplayCoroutine(this.fragment, this.assessment, this.context, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      return ((TierDisplayCoroutine)this.create((CoroutineScope)scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      CoroutineHelpersKt.throwOnFailure(result);
      DetectionBinding binding = this.fragment.binding;
      Unit unit = Unit.INSTANCE;
      // A null binding means the view is gone, so nothing is drawn.
      if (binding == null) {
         return unit;
      }

      RiskTier tier = assessment.getTier();
      Pair entry;
      // Color resource and symbol shown for each tier
      switch (tier) {
         case TIER_1:
            entry = new Pair(new Integer(R.color.threat_normal), "✓");
            break;
         case TIER_2:
            entry = new Pair(new Integer(R.color.threat_elevated), "⚠");
            break;
         case TIER_3:
            entry = new Pair(new Integer(R.color.threat_critical), "⛔");
            break;
         default:
            // Reached only if a tier other than the three handled ones appears; the coroutine then
            // ends with this exception.
            throw new kotlin.NoWhenBranchMatchedException();
      }

      int colorRes = ((Number)entry.getFirst()).intValue();
      String symbol = (String)entry.getSecond();
      RiskTier currentTier = assessment.getTier();
      // For TIER_1 this gives "✓ " followed by the tier's label.
      String headlineText = symbol + " " + currentTier.getLabel();
      TextView headline = binding.headline;
      headline.setText(headlineText);
      headline.setTextColor(ContextCompat.getColor(this.context, colorRes));
      String descriptionText = currentTier.getDescription();
      TextView description = binding.description;
      description.setText(descriptionText);
      // A limit of -1 keeps every check with no truncation. Each check is turned into text by
      // CheckLineFormatter before the checks are joined with newlines.
      String checksText = CollectionsKt.joinToString(assessment.getChecks(), "\n", "", "", -1, "...", CheckLineFormatter.INSTANCE);
      binding.checks.setText(checksText);
      if (!assessment.getWarnings().isEmpty()) {
         // Replaces the text set above: with warnings a and b, the description gains "\n\n⚠ a\n⚠
         // b" after the tier description.
         description.setText(currentTier.getDescription() + "\n\n⚠ " + CollectionsKt.joinToString(assessment.getWarnings(), "\n⚠ ", "", "", -1, "...", null));
      }

      return unit;
   }
}
