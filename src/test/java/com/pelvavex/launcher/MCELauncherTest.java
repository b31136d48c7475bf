package com.pelvavex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.pelvavex.UnityHost;
import com.pelvavex.webview.ResourceLauncher;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MCELauncherTest {
    private Activity activity;
    private File pdf;

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.start();
        // The launch tests expect the file provider to serve this path as a content URI, so the
        // file is created under the external files folder.
        pdf = new File(activity.getExternalFilesDir(null), "docs/report.pdf");
        pdf.getParentFile().mkdirs();
        pdf.createNewFile();
    }

    @Test
    public void launchOpensTheFileInTheAppThatViewsItsType() {
        new MCELauncher().launch("file://" + pdf, activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("com.pelvavex.mce.cambridge.sg.fileProvider", intent.getData().getAuthority());
        // Masking keeps only the read-grant bit, so other flags on the intent do not fail the
        // check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void launchFallsBackToAChooserWhenNoAppMatches() {
        // With activity checking on, starting an intent that nothing resolves fails. Only the
        // ACTION_CHOOSER added below can start, so the launcher must wrap its view intent in a
        // chooser.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new android.content.pm.ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);

        new MCELauncher().launch("file://" + pdf, activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        assertEquals("application/pdf", intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }

    @Test
    public void pathsItCannotLaunchShowAToast() {
        new MCELauncher().launch(pdf.getPath(), activity);
        assertEquals("Launch failed: Can not launch", ShadowToast.getTextOfLatestToast());

        new MCELauncher().launch("file:///sdcard/file.xyz", activity);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void extensionAndMimeTypeRules() {
        // The extension is expected from the last dot of the path, with the query cut off and the
        // case kept, so the dots in a.b and v=1.2 do not count. No dot, or an unknown type, gives
        // an empty string.
        assertEquals("PDF", ResourceLauncher.fGetExtension("file:///a.b/report.PDF?v=1.2"));
        assertEquals("", ResourceLauncher.fGetExtension("file:///a/readme"));
        assertEquals("application/pdf", ResourceLauncher.fGetMIMEType("PDF"));
        assertEquals("video/*", ResourceLauncher.fGetMIMEType("mp4"));
        assertEquals("text/html", ResourceLauncher.fGetMIMEType("htm"));
        assertEquals("", ResourceLauncher.fGetMIMEType("xyz"));
    }
}
