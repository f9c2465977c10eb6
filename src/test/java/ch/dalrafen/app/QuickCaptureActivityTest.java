/*
 * Tests QuickCaptureActivity against a local GtdServer with a signed-in ApiClient. The field
 * initializers create both before the activity, so the activity starts with credentials already
 * stored. The tests cover saving by button and by the Done key, where the activity finishes and a
 * toast confirms, and rejecting blank input without a request. They also cover cancel, and a
 * failed save that gives the controls back with the text kept. Saves finish asynchronously, so the
 * tests wait through Gtd.await.
 */
package ch.dalrafen.app;

import static org.junit.Assert.*;

import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickCaptureActivityTest {
    private final Gtd gtd = new Gtd();
    /**
     * Field initializers run in order, so the credentials are stored before the activity below is
     * built.
     */
    private final ApiClient api = gtd.signedIn(RuntimeEnvironment.getApplication());
    private final QuickCaptureActivity activity =
            Robolectric.buildActivity(QuickCaptureActivity.class).setup().get();
    private final EditText input = activity.findViewById(R.id.capture_input);
    private final Button save = activity.findViewById(R.id.capture_save);

    public QuickCaptureActivityTest() throws Exception {}

    @After
    public void stop() { gtd.server.stop(0); }

    @Test
    public void capturesByButtonAndByDoneKey() throws Exception {
        input.setText("Milch kaufen");
        save.performClick();
        // The activity finishes when the save has succeeded, so its finishing marks the end of the
        // request.
        Gtd.await(activity::isFinishing);
        assertEquals("✓ In Inbox erfasst", ShadowToast.getTextOfLatestToast());

        QuickCaptureActivity second = Robolectric.buildActivity(QuickCaptureActivity.class).setup().get();
        EditText field = second.findViewById(R.id.capture_input);
        field.setText("Steuern");
        // The Done action triggers the same save as the button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Gtd.await(second::isFinishing);

        JSONArray items = api.getInboxItems();
        // Both captures reached the server, in the order they were made.
        assertEquals(2, items.length());
        assertEquals("Milch kaufen", items.getJSONObject(0).getString("title"));
        assertEquals("Steuern", items.getJSONObject(1).getString("title"));
    }

    @Test
    public void blankInputIsRejectedAndCancelCloses() throws Exception {
        input.setText("   ");
        save.performClick();
        // Whitespace-only text counts as blank: the field shows an error, the button stays enabled
        // and nothing reaches the server (count 0).
        assertEquals("Bitte Text eingeben", input.getError().toString());
        assertTrue(save.isEnabled());
        assertEquals(0, api.getWidgetData().getInt("inbox_count"));

        activity.findViewById(R.id.capture_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failureGivesTheControlsBackWithTheText() throws Exception {
        // With the server stopped, the save request fails on connecting.
        gtd.server.stop(0);
        input.setText("Anrufen");
        save.performClick();
        // The button is disabled right after the click, while the request runs.
        assertFalse(save.isEnabled());
        Gtd.await(save::isEnabled);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fehler: "));
        // After the failure the button shows "Erfassen" again and the field keeps "Anrufen" for a
        // retry.
        assertEquals("Erfassen", save.getText().toString());
        assertTrue(input.isEnabled());
        assertEquals("Anrufen", input.getText().toString());
        assertFalse(activity.isFinishing());
    }
}
