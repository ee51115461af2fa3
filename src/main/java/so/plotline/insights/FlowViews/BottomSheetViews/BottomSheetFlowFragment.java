/*
 * Hosts a flow step's built content inside a Material bottom sheet dialog. create builds the
 * content view up front through FlowViewBuilder and returns null when nothing can be built. The
 * fragment then inflates its own container in onCreateView, and onViewCreated sets the step's
 * background color and adds the prebuilt view. Closing the sheet reaches onDismiss, which reports
 * the step id to the listener.
 */
package so.plotline.insights.FlowViews.BottomSheetViews;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.ThemeHelper;
import so.plotline.insights.Models.Step;
import so.plotline.insights.R;
import so.plotline.insights.StepRenderer;

public class BottomSheetFlowFragment extends BottomSheetDialogFragment {

    public View contentView;
    public Step flowStep;
    public StepRenderer.FlowActionListener actionListener;

    /**
     * Callers must check for null: a null from the builder means no fragment is returned, and the
     * instance created here is dropped without being shown.
     */
    public static BottomSheetFlowFragment create(final FragmentActivity activity, Step flowStep, StepRenderer.FlowActionListener actionListener) {

        BottomSheetFlowFragment dialogFragment = new BottomSheetFlowFragment();
        dialogFragment.setFlowStep(flowStep);
        dialogFragment.setActionListener(actionListener);

        View contentView = FlowViewBuilder.buildView(activity, flowStep, actionListener);

        if (contentView == null) {
            return null;
        }
        else {
            dialogFragment.setContentView(contentView);
            return dialogFragment;
        }
    }

    public void setFlowStep(Step flowStep) {
        this.flowStep = flowStep;
    }

    public void setActionListener(StepRenderer.FlowActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.plotline_dialog_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        LinearLayout layout = view.findViewById(R.id.ll_dialog_layout);
        // State lives only in fields, not in arguments, so a fragment re-created by the framework
        // has no step and dismisses itself here.
        if (this.flowStep != null) {
            if (ThemeHelper.isValidHexColor(this.flowStep.layout.styles.bgColor)) {
                layout.setBackgroundColor(Color.parseColor(this.flowStep.layout.styles.bgColor));
            }
            // A view can have only one parent, so the prebuilt content can sit in just one shown
            // sheet at a time.
            layout.addView(this.contentView);
        }
        else {
            dismissSafely();
        }
    }

    public void dismissSafely() {
        // When there is no fragment manager, as before the fragment is added or after it is
        // removed, dismiss is not called.
        if (this.getFragmentManager() != null) {
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the library's modal theme to the sheet dialog; setStyle has to run here, before
        // the dialog is created.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.plotline_modal);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.actionListener != null) {
            this.actionListener.onAction(this.flowStep.stepId, null, null, null, null, false);
        }
    }
}
