/*
 * Shows a compact dialog-like screen where the user types a title and submits it as a new inbox
 * item. The save button and the keyboard's Done action both call captureItem. captureItem
 * validates the text, locks the controls and sends the item on a background thread. On success it
 * shows a toast, closes the screen and refreshes all widgets half a second later. On failure it
 * re-enables the controls and shows the error message.
 */
package ch.dalrafen.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * QuickCaptureActivity — Schnellerfassung aus dem Widget.
 *
 * Das Fenster wird als kompaktes Dialog-Fenster konfiguriert
 * (volle Breite, WRAP_CONTENT Höhe, zentriert), das Eingabe-Feld
 * bekommt sofort Fokus.
 */
public class QuickCaptureActivity extends AppCompatActivity {

    private static final String TAG = "GTDCapture";
    private EditText input;
    private Button   saveBtn;
    private Button   cancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature request must come before setContentView, or it fails.
        super.onCreate(savedInstanceState);
        // Titelleiste verstecken
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_quick_capture);

        // Als kompakter Dialog konfigurieren
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Breite: volle Bildschirmbreite (mit Padding aus dem Layout)
            params.width  = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Zentriert
            params.gravity = Gravity.CENTER;
            // Changed layout params only take effect once they are written back to the window.
            window.setAttributes(params);
            // Transparenter Hintergrund außerhalb des Dialogs
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Tastatur beim Öffnen anzeigen
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        input     = findViewById(R.id.capture_input);
        saveBtn   = findViewById(R.id.capture_save);
        cancelBtn = findViewById(R.id.capture_cancel);

        // Cancel closes the screen without saving anything.
        cancelBtn.setOnClickListener(v -> finish());
        saveBtn.setOnClickListener(v -> captureItem());

        // Enter-Taste auf der Tastatur = Erfassen
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Only the Done action submits. Returning false for other actions leaves them to the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                captureItem();
                return true;
            }
            return false;
        });

        // Eingabe-Feld fokussieren
        input.requestFocus();
    }

    private void captureItem() {
        // Trimming makes whitespace-only input count as empty.
        String title = input.getText().toString().trim();
        if (title.isEmpty()) {
            input.setError("Bitte Text eingeben");
            return;
        }

        // UI sperren während Request läuft
        saveBtn.setEnabled(false);
        saveBtn.setText("Wird gespeichert…");
        // Disabling the button and the field blocks a second submit while the request is running.
        input.setEnabled(false);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // ApiClient switches to the application context itself, so passing the activity
                // here does not tie the client to it.
                ApiClient api = new ApiClient(this);
                api.createInboxItem(title);
                Log.d(TAG, "Item created: " + title);

                // Toasts and finish must run on the main thread, not on the executor thread.
                runOnUiThread(() -> {
                    Toast.makeText(this, "✓ In Inbox erfasst",
                        Toast.LENGTH_SHORT).show();
                    finish();
                    // The delay is posted on the main looper and uses the application context,
                    // because the activity has already finished.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        GTDWidgetProvider.refreshAll(getApplicationContext());
                    }, 500);
                });

            } catch (Exception e) {
                Log.e(TAG, "Capture failed: " + e.getMessage());
                runOnUiThread(() -> {
                    Toast.makeText(this,
                        "Fehler: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    saveBtn.setEnabled(true);
                    // Restores the original label so the user can retry.
                    saveBtn.setText("Erfassen");
                    input.setEnabled(true);
                });
            }
        });
        // Shutting down after submitting lets the single worker thread end once the request
        // completes.
        executor.shutdown();
    }
}
