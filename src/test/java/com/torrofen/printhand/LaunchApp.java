/*
 * Launches the manifest's launcher activity as a device launcher would and prints its view tree to
 * the stdout kept before the app started. launch() resolves MAIN/LAUNCHER within the app's own
 * package and runs that activity through set-up until visible. dump() then walks the decor view
 * depth first, printing one line per view with its class, resource entry name and text.
 */
package com.torrofen.printhand;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.PrintStream;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * "Starts the app" the way a launcher would: resolves the MAIN/LAUNCHER activity from the manifest
 * (ActivityMain, the home screen), launches it under Robolectric and prints its view tree. Not matched by surefire's default includes;
 * run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    // App sends System.out to the log once it starts, so the stream is kept from before the app boots.
    private static PrintStream OUT;

    @BeforeClass
    public static void keepStdout() {
        OUT = System.out;
    }

    @Test
    public void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no launcher activity in the manifest");
        // The first match is taken, so with several launcher activities the query's order decides.
        String name = found.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // The class name is set on the launch intent so the activity gets that intent. visible()
        // makes its window visible, as on screen.
        Activity a = Robolectric.buildActivity(cls, main.setClassName(app, name)).setup().visible().get();
        OUT.println("launched " + name + " (application " + app.getClass().getName() + ", SDK_INT=" + android.os.Build.VERSION.SDK_INT + ")");
        dump(a.getWindow().getDecorView(), "");
    }

    private static void dump(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Views without an id return -1, so only positive ids are looked up as resource entry
        // names.
        String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        OUT.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of depth adds two spaces to the indent.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
