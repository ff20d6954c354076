package com.torrofen.printhand.sources;

import static com.torrofen.printhand.sources.SourcesTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityWithProgress;
import com.torrofen.printhand.ui.FragmentDetailsFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older details screens of the local sources (files, contacts, messages), hosted as a details pane. */
@RunWith(RobolectricTestRunner.class)
public class OlderDetailsScreensTest {

    /** Hosts the details fragment the intent names in the details pane, as the older dashboard did. */
    public static class Host extends ActivityWithProgress {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout pane = new FrameLayout(this);
            pane.setId(R.id.details_pane);
            setContentView(pane);
            try {
                Fragment details = (Fragment) Class.forName(getIntent().getStringExtra("fragment")).newInstance();
                Bundle args = new Bundle();
                args.putString("type", getIntent().getStringExtra("type"));
                details.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.details_pane, details).commitNow();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static Host host(Class<? extends Fragment> details, String type) {
        return Robolectric.buildActivity(Host.class, new Intent(RuntimeEnvironment.getApplication(), Host.class)
                .putExtra("fragment", details.getName()).putExtra("type", type)).setup().get();
    }

    @Before
    public void freshFilesScreen() {
        FragmentDetailsFiles.device = null;
        FragmentDetailsFiles.filterIndex = 0;
        FragmentDetailsFiles.filterText = "";
    }

    @Test
    public void files_J4_searchFindsAFileOnTheDeviceAndOpensItsPreview() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        File notes = new File(Environment.getExternalStorageDirectory(), "Documents/notes");
        notes.mkdirs();
        Files.write(new File(notes, "report.txt").toPath(), "Sales rose.".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(notes, "list.txt").toPath(), "Milk".getBytes(StandardCharsets.UTF_8));
        Host host = host(FragmentDetailsFiles.class, "files");
        ((EditText) host.findViewById(R.id.item_search_text_h)).setText("rep");
        host.findViewById(R.id.item_search_button_h).performClick();
        idle(1000);
        ListView found = host.findViewById(R.id.files_list).findViewById(android.R.id.list);
        assertEquals(1, found.getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertEquals("report.txt", previewTitle(host));
    }
}
