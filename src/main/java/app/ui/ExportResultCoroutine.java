/*
 * Runs as a coroutine body that reports a finished evidence export on the detection screen. On
 * resume it passes the resume state to throwOnFailure. Then, if the fragment's binding still
 * exists, it re-enables the export button and writes either a green success line or a red failure
 * line, each with a long toast. The fragment, result and context are captured at construction, and
 * create copies them into each new instance.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import app.CoroutineHelpersKt;
import app.evidence.ExportResult;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import com.priretor.R;
import com.priretor.databinding.DetectionBinding;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import androidx.core.content.ContextCompat;

import kotlinx.coroutines.CoroutineScope;

public final class ExportResultCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
   public final ExportResult result;
   public final Context context;
   public final DetectionFragment fragment;

   public ExportResultCoroutine(DetectionFragment fragment, ExportResult result, Context context, Continuation continuation) {
      // Arity 2 matches the (scope, continuation) pair that invoke receives.
      super(2, continuation);
      this.fragment = fragment;
      this.result = result;
      this.context = context;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      // The value argument is ignored; the new instance shares this one's fragment, result and
      // context.
      return new ExportResultCoroutine(this.fragment, this.result, this.context, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      return ((ExportResultCoroutine)this.create((CoroutineScope)scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object state) {
      CoroutineHelpersKt.throwOnFailure(state);
      DetectionBinding binding = this.fragment.binding;
      Unit unit = Unit.INSTANCE;
      // A null binding means the fragment's view is gone, so the body returns without touching any
      // widget.
      if (binding == null) {
         return unit;
      }

      MaterialButton exportButton = binding.exportButton;
      exportButton.setEnabled(true);
      exportButton.setText("EXPORT EVIDENCE");
      boolean success = result.getSuccess();
      TextView exportStatus = binding.exportStatus;
      if (success) {
         // For example, a result with 12 events and file path P shows "✓ Exported 12 events → P".
         exportStatus.setText("✓ Exported " + result.getEventCount() + " events → " + result.getFilePath());
         exportStatus.setTextColor(ContextCompat.getColor(context, R.color.threat_normal));
         Toast.makeText(context, "Evidence exported to Downloads/PrireTor/", Toast.LENGTH_LONG).show();
      } else {
         String error = result.getError();
         exportStatus.setText("✗ Export failed: " + error);
         exportStatus.setTextColor(ContextCompat.getColor(context, R.color.threat_critical));
         Toast.makeText(context, "Export failed: " + error, Toast.LENGTH_LONG).show();
      }

      return unit;
   }
}
