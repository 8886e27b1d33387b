/*
 * Drives UnitySupport.showAlert with JSON strings, then checks the dialog Robolectric records and
 * the callbacks that reach Unity. The show helper resets the recorded dialog, starts the launcher
 * activity and drains the main looper so the posted dialog exists. The press helper clicks a
 * button and drains the looper again so the button's listener runs. Messages sent to Unity are
 * read back through sent() from BridgeTestBase.
 */
package com.pelmelix.unitytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Alerts shown from Unity and their button callbacks. */
public class AlertTest extends BridgeTestBase {

    private AlertDialog show(String json) {
        // The reset comes first so that getLatestDialog returns null when showAlert builds no
        // dialog, which the bad-JSON test relies on.
        ShadowAlertDialog.reset();
        UnitySupport.showAlert(start(launchIntent(null)).get(), json);
        // The dialog shows only once the main looper has run, so without idling getLatestDialog
        // would find nothing.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bothLabelsSendPositiveOrNegative() {
        String json = "{\"title\":\"Rate us\",\"message\":\"Enjoying the game?\",\"pos_btn_label\":\"Yes\",\"neg_btn_label\":\"No\"}";
        AlertDialog dialog = show(json);
        assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
        assertEquals("Enjoying the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // A second show builds a fresh dialog, so the two presses give two callbacks in order:
        // positive, then negative.
        press(show(json), DialogInterface.BUTTON_NEGATIVE);

        assertEquals(Arrays.asList("PelmeLixSDK.TPAlertCallback: positive", "PelmeLixSDK.TPAlertCallback: negative"), sent());
    }

    @Test
    public void noLabelShowsDismissThatSendsNothing() {
        AlertDialog dialog = show("{\"title\":\"Saved\",\"message\":\"Your game was saved\"}");
        Button dismiss = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Dismiss", dismiss.getText().toString());
        // Without a negative label the negative button still exists but is hidden, so its
        // visibility is checked rather than null.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // The default Dismiss button was pressed and no message is expected, so that button
        // carries no callback.
        assertEquals(Collections.emptyList(), sent());
    }

    @Test
    public void positiveLabelAloneShowsOnlyThatButton() {
        AlertDialog dialog = show("{\"title\":\"Gift\",\"message\":\"Take it\",\"pos_btn_label\":\"Take\"}");
        assertEquals("Take", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("PelmeLixSDK.TPAlertCallback: positive"), sent());
    }

    @Test
    public void badJsonOrMissingMessageShowsNothingAndIsLogged() {
        assertNull(show("{not json"));
        assertNull(show("{\"title\":\"Only a title\"}"));

        // Both failures are counted: one for JSON that cannot be parsed, one for a missing
        // message, since the log keeps entries from both show calls in this test.
        long logged = ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("Could not show rating dialog")).count();
        assertEquals(2, logged);
    }
}
