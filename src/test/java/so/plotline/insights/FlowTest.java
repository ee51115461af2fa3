package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetFlowFragment;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.Models.FlowManager;
import standin.StandInServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowTest extends SdkTest {
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void shot(String name, View... roots) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(roots[0].getWidth(), roots[0].getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            root.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("/tmp/flow-shots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String dump(View v, String indent) {
        StringBuilder sb = new StringBuilder();
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        sb.append(indent).append(v.getClass().getSimpleName()).append(" ").append(loc[0]).append(",").append(loc[1])
                .append(" ").append(v.getWidth()).append("x").append(v.getHeight()).append(" xy=").append(v.getX()).append(",").append(v.getY())
                .append(v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "").append("\n");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(dump(((ViewGroup) v).getChildAt(i), indent + "  "));
        }
        return sb.toString();
    }

    @Test
    public void shots() throws Exception {
        new java.io.File("/tmp/flow-shots").mkdirs();
        HostActivity host = startInitialized();
        View decor = host.getWindow().getDecorView();
        waitFor(() -> find(decor, "Tap Buy to check out") != null);
        System.out.println(dump(decor, ""));
        shot("tooltip", decor);
        find(decor, "Tap Buy to check out").performClick();
        waitFor(() -> find(decor, "This is where you buy") != null);
        System.out.println(dump(decor, ""));
        shot("spotlight", decor);
        find(decor, "This is where you buy").performClick();
        waitFor(() -> find(decor, "Got it") != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        System.out.println(dump(decor, ""));
        shot("coachmark", decor);
        find(decor, "Got it").performClick();
        waitFor(() -> find(decor, "Got it") == null);
        Plotline.track("Open Flow");
        waitFor(() -> {
            BottomSheetFlowFragment f = (BottomSheetFlowFragment) host.getSupportFragmentManager().findFragmentByTag("Nudge");
            return f != null && f.isVisible();
        });
        BottomSheetFlowFragment f = (BottomSheetFlowFragment) host.getSupportFragmentManager().findFragmentByTag("Nudge");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        View sheetDecor = f.getDialog().getWindow().getDecorView();
        System.out.println(dump(sheetDecor, ""));
        shot("sheet", decor, sheetDecor);
        find(sheetDecor, "Next").performClick();
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("Nudge") == null);
        Plotline.track("Open Flow");
        waitFor(() -> find(decor, "Done") != null);
        System.out.println(dump(decor, ""));
        shot("modal", decor);
    }
}
