package tmplayoutcheck;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.soltevik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutInflateCheckTest {
    @Test
    public void inflateAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextThemeWrapper ctx = new ContextThemeWrapper(app, R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        StringBuilder failures = new StringBuilder();
        new File("/tmp/layoutshots").mkdirs();
        for (Field f : R.layout.class.getFields()) {
            String name = f.getName();
            if (!new File("src/main/res/layout/" + name + ".xml").exists()) continue;
            try {
                FrameLayout parent = new FrameLayout(ctx);
                View v = inflater.inflate(f.getInt(null), parent, false);
                parent.addView(v);
                int w = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
                int h = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST);
                parent.measure(w, h);
                parent.layout(0, 0, parent.getMeasuredWidth(), parent.getMeasuredHeight());
                System.out.println("OK " + name + " " + parent.getMeasuredWidth() + "x" + parent.getMeasuredHeight());
            } catch (Throwable t) {
                failures.append(name).append(": ").append(t).append('\n');
                t.printStackTrace();
            }
        }
        if (failures.length() > 0) throw new AssertionError(failures.toString());
    }
}
