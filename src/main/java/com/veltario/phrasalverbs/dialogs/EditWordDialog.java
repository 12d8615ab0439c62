/*
 * Shows a dialog for replacing one meaning of a word, chosen by meaningIndex, with the user's own
 * translation, or for restoring the built-in main meaning. The constructor builds a separate inner
 * Dialog and starts a text-to-speech engine that the flashcard view inside it uses. It then wires
 * the buttons and shows the dialog at once, so callers need not call show. Saving or restoring
 * writes through Word.updateMeaning, updates the in-memory Word, copies the text into the two
 * caller-supplied TextViews and hides parentView. Long-pressing the current translation copies it
 * to the clipboard through onCreateContextMenu.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.examples.FlashcardBuilder;
import com.veltario.phrasalverbs.examples.VibrationHelper;
import com.veltario.phrasalverbs.model2.Word;
import com.google.firebase.analytics.FirebaseAnalytics;

public class EditWordDialog extends Dialog {
    /**
     * The dialog that is actually laid out and shown; the enclosing Dialog is never given content
     * here.
     */
    private Dialog editDialog;
    private Context context;
    private TextToSpeech textToSpeech;
    private Word word;
    /**
     * Position of the edited meaning in both getMeanings() and getMainMeaning(); it must be a
     * valid index into word.getMeanings(), which setupDialog reads straight away.
     */
    private int meaningIndex;
    private TextView selectedTVtrans;
    private TextView tvMeaning;
    /**
     * Set to GONE after a successful save or restore; the cancel button leaves it as it was.
     */
    private View parentView;
    private FirebaseAnalytics mFirebaseAnalytics;


    public EditWordDialog(Context context, Word word, int meaningIndex, TextView selectedTVtrans,
                          TextView tvMeaning, View parentView) {
        super(context);
        this.context = context;
        editDialog = new Dialog(context);

        this.word = word;
        this.meaningIndex = meaningIndex;
        this.selectedTVtrans = selectedTVtrans;
        this.tvMeaning = tvMeaning;
        this.parentView = parentView;
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        initTextToSpeech();
        setupDialog();
    }

    /**
     * Either target view may be null; each non-null one receives the same text.
     */
    private void setMeaningTexts(String meaning) {
        if (selectedTVtrans != null) {
            selectedTVtrans.setText(meaning);
        }
        if (tvMeaning != null) {
            tvMeaning.setText(meaning);
        }
    }

    private void initTextToSpeech() {
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Only a failed initialisation is reported; the engine is still handed to the
                // flashcard builder either way.
                if (status != TextToSpeech.SUCCESS) {
                    Toast.makeText(context,
                            "This feature does not supported on your device",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupDialog() {
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.dialog_edit_word);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        if (editDialog.getWindow()!=null) editDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout wordLayout = editDialog.findViewById(R.id.word_layout);
        // The builder fills word_layout with the word card and shares the speech engine, which the
        // dismiss listener below shuts down.
        FlashcardBuilder builder = new FlashcardBuilder(context,
                wordLayout, word, textToSpeech);
        builder.show();

        TextView tvCurrentTranslation = editDialog.findViewById(R.id.current_translation);
        EditText etNewTranslation = editDialog.findViewById(R.id.new_meaning);
        tvCurrentTranslation.setText(word.getMeanings().get(meaningIndex));

        // Registers this outer Dialog as the view's context-menu listener, so a long press reaches
        // onCreateContextMenu below.
        registerForContextMenu(tvCurrentTranslation);

        TextView backUpButton = editDialog.findViewById(R.id.back_up_button);
        // If the current meaning already equals the main meaning, ignoring case, there is nothing
        // to restore; INVISIBLE keeps the button's space in the layout.
        if (word.getMeanings().get(meaningIndex).equalsIgnoreCase(word.getMainMeaning(meaningIndex))) {
            backUpButton.setVisibility(View.INVISIBLE);
        }
        backUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restoring stores the bare main meaning, dropping any '~' suffix that an earlier
                // save added.
                String newMeaning = word.getMainMeaning(meaningIndex);
                word.updateMeaning(context, word.getId(),
                        meaningIndex, newMeaning);
                word.setMeaning(meaningIndex, newMeaning);
                tvCurrentTranslation.setText(newMeaning);
                etNewTranslation.setText("");
                setMeaningTexts(newMeaning);
                parentView.setVisibility(View.GONE);
                editDialog.cancel();

                Toast.makeText(context, "" + context.getResources().getString(R.string.meaning_has_been_changed),
                        Toast.LENGTH_SHORT).show();
            }
        });

        Button saveButton = editDialog.findViewById(R.id.save_button);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is ignored, which also covers the moment before the text watcher
                // below has first run.
                if (etNewTranslation.getText().toString().length() > 0) {
                    // The stored value keeps the main meaning as a prefix joined by '~', while the
                    // views show only the typed text: main meaning 'remove' and input 'strip'
                    // store 'remove~strip' and display 'strip'.
                    String newMeaning = word.getMainMeaning(meaningIndex) + "~" +
                            etNewTranslation.getText().toString();
                    word.updateMeaning(context, word.getId(),
                            meaningIndex, newMeaning);
                    word.setMeaning(meaningIndex, newMeaning);
                    setMeaningTexts(etNewTranslation.getText().toString());

                    Bundle bundle = new Bundle();
                    // The analytics event carries the word and the full stored value, e.g. 'take
                    // off: remove~strip'.
                    bundle.putString("new_translate", word.getWord() + ": " + newMeaning);
                    mFirebaseAnalytics.logEvent("edit_translate", bundle);

                    parentView.setVisibility(View.GONE);
                    // cancel() dismisses the dialog, which fires the dismiss listener and shuts
                    // down the speech engine.
                    editDialog.cancel();

                    Toast.makeText(context, "" + context.getResources().getString(R.string.meaning_has_been_changed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cancelButton = editDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Just cancel dialog
                editDialog.cancel();
            }
        });

        etNewTranslation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The save button's colour and enabled state follow the field: it is disabled
                // while the field is empty and enabled as soon as it holds any character.
                if (charSequence.length() == 0) {
                    saveButton.setTextColor(context.getResources().getColor(R.color.textColorLIGHT));
                    saveButton.setEnabled(false);
                } else {
                    saveButton.setTextColor(context.getResources().getColor(R.color.color_borderless_button_text));
                    saveButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The speech engine is shut down when the dialog closes, however it closes.
        editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                textToSpeech.shutdown();
            }
        });

        editDialog.show();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu items are added, so a long press works as a copy gesture: a short vibration, a
        // clipboard copy and a toast.
        VibrationHelper.vibrate(context, 50);
        // The cast holds because the only view registered for a context menu here is the
        // current-translation TextView.
        TextView textView = (TextView) v;
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(textView.getText());
        Toast.makeText(context, context.getResources().getString(R.string.copy_text),
                Toast.LENGTH_SHORT).show();
    }
}
