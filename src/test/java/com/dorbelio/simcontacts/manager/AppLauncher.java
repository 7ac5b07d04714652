/*
 * Runs as a single JUnit test method, and the order of its steps matters. Subscriptions and all
 * CSV rows are seeded before host.start, so the first loads already see them. Each tab is then
 * selected, and its view read, one after another from position 0 to 2, before the whole window is
 * drawn into a bitmap.
 */
package com.dorbelio.simcontacts.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Starts the app under Robolectric, its host: seeds the stand-in SIM phonebook, phone contacts and
 * call log from the CSV files named by -Dsim, -Dphone and -Dcalls, prints what each tab shows and
 * writes target/screen.png. Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().grant(AppHost.PERMISSIONS);
        // Two subscriptions, added first and second, so they get slot indexes 0 and 1.
        host.addSubscription("89010000000000000001", "SIM1");
        host.addSubscription("89010000000000000002", "SIM2");
        for (String[] row : rows("sim")) {
            host.addSimContact(row[0], row[1]);
        }
        for (String[] row : rows("phone")) {
            host.addPhoneContact(row[0], row[1], "");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        for (String[] row : rows("calls")) {
            // The columns are number, integer call type, local time in yyyy-MM-dd HH:mm, and
            // account id; a bad number or date stops the run with an exception.
            host.addCall(row[0], Integer.parseInt(row[1]), format.parse(row[2]).getTime(), row[3]);
        }
        MainActivity activity = host.start().get();
        for (int position = 0; position < 3; position++) {
            Fragment tab = host.tab(activity, position);
            StringBuilder text = new StringBuilder();
            collectText(tab.getView(), text);
            // Each line holds the tab's class name followed by every visible text, each text
            // prefixed by " | ".
            System.out.println("== " + tab.getClass().getSimpleName() + text);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the screen qualifiers in @Config
        // set.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // Quality 100 is ignored for lossless PNG, and the target directory must already exist
            // or the stream fails to open.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.close();
    }

    private static List<String[]> rows(String name) throws Exception {
        // A system property of the same name overrides the default path
        // src/test/example/<name>.csv. The first line is a header and is skipped.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty(name, "src/test/example/" + name + ".csv")));
        // split(",") does no quoting, so a field can't contain a comma, and trailing empty fields
        // are dropped; a call row ending in a comma has no row[3] and throws
        // ArrayIndexOutOfBoundsException.
        return lines.subList(1, lines.size()).stream().map(line -> line.split(",")).toList();
    }

    private static void collectText(View view, StringBuilder text) {
        // Invisible or gone views are skipped along with their whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their text is printed as well; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
