/*
 * Shows a dialog that asks the user to read a randomly chosen sentence aloud and checks the speech
 * with Android's SpeechRecognizer. The constructor builds the views, picks a sentence and starts
 * listening at once. Recognizer callbacks then move the dialog between question, failed and
 * success button layouts and report each outcome to a RecognitionResultsListener. A spoken result
 * passes when its character edit distance to the sentence text is at most acceptableErrorRate
 * times the text length. The buttons skip to another sentence, retry the same one, or cancel or
 * close the dialog, and stopping the dialog destroys the recognizer.
 */
package com.cylelix.earlybirdalarm.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.database.model.Sentence;

import java.util.List;
import java.util.Random;

public class SpeechDialog extends Dialog implements RecognitionListener,
        android.view.View.OnClickListener {
    private static final int MODE_QUESTION = 1;
    private static final int MODE_FAILED = 2;
    private static final int MODE_PROGRESS = 3;
    private static final int MODE_SUCCESS = 4;

    /**
     * Share of the sentence length allowed as edit distance; with 0.3 a five-character sentence
     * accepts a distance of 1 (1 <= 1.5) but not 2.
     */
    private float acceptableErrorRate = 0.3f;
    private Activity context;
    private List<Sentence> sentenceList;
    private Sentence sentence;
    private SpeechRecognizer recognizer;
    private RecognitionResultsListener resultsListener;
    private Random rand;

    private TextView tv_msg1;
    private TextView tv_msg2;
    private Button btn_pass;
    private Button btn_input;
    private Button btn_cancel;
    private Button btn_close;
    private int dialogMode;

    public SpeechDialog(Activity context, List<Sentence> sentenceList) {
        super(context);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of setContentView below.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.sentenceList = sentenceList;
        // The recognizer is built on the application context and reports to this dialog. Every
        // callback calls resultsListener, so setOnRecognitionResultsListener must be called before
        // the first callback arrives.
        recognizer = SpeechRecognizer.createSpeechRecognizer(context
                .getApplicationContext());
        recognizer.setRecognitionListener(this);

        setContentView(R.layout.speech_dialog);
        rand = new Random();

        tv_msg1 = (TextView) findViewById(R.id.tv_msg1);
        tv_msg2 = (TextView) findViewById(R.id.tv_msg2);
        btn_pass = (Button) findViewById(R.id.btn_pass);
        btn_input = (Button) findViewById(R.id.btn_input);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_close = (Button) findViewById(R.id.btn_close);

        btn_pass.setOnClickListener(this);
        btn_input.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_close.setOnClickListener(this);

        // The sentence must be chosen before startListening, which reads its language.
        sentence = getRandomSentence();
        setDialogMode(MODE_QUESTION);
        setMessage(
                context.getString(R.string.please_read_the_sentence_below),
                        sentence != null ? sentence.getText() : "hello");

        startListening();
    }

    /**
     * A null argument leaves that TextView's current text, which lets the pass button replace only
     * the sentence line.
     */
    private void setMessage(String msg1, String msg2) {
        if (msg1 != null) {
            tv_msg1.setText(msg1);
        }
        if (msg2 != null) {
            tv_msg2.setText(msg2);
        }
    }

    /**
     * Only the question, failed and success modes change visibility; any other value, such as
     * MODE_PROGRESS, is stored without touching the buttons. btn_cancel is changed only in success
     * mode, where it is hidden.
     */
    private void setDialogMode(int mode) {
        dialogMode = mode;
        switch (mode) {
            case MODE_QUESTION:
                btn_input.setVisibility(View.GONE);
                btn_pass.setVisibility(View.VISIBLE);
                btn_close.setVisibility(View.GONE);
                break;
            case MODE_FAILED:
                btn_input.setVisibility(View.VISIBLE);
                btn_pass.setVisibility(View.GONE);
                btn_close.setVisibility(View.GONE);
                break;
            case MODE_SUCCESS:
                btn_input.setVisibility(View.GONE);
                btn_pass.setVisibility(View.GONE);
                btn_cancel.setVisibility(View.GONE);
                btn_close.setVisibility(View.VISIBLE);
                break;
        }
    }

    private Sentence getRandomSentence() {
        Sentence sentence;
        // A non-empty list yields a random element, so the same sentence may come back on
        // consecutive calls; a null or empty list yields a new en_US "hello" sentence.
        if (sentenceList != null && sentenceList.size() != 0) {
            sentence = sentenceList.get(rand.nextInt(sentenceList.size()));
        } else {
            // no sentence available, fall back to a default one
            sentence = new Sentence();
            sentence.language = "en_US";
            sentence.text = "hello";
        }
        return sentence;
    }

    public void startListening() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Locale-style codes are turned into tag form, so "en_US" becomes "en-US";
        // sentence.language must be non-null here.
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE,
                sentence.language.replace("_", "-")
        );
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        );
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                context.getPackageName());

        recognizer.startListening(intent);
    }

    @Override
    public void onResults(Bundle bundle) {
        // 1000 is a starting value larger than any expected distance. If the candidate list is
        // empty, it reaches the failure message together with the empty candidate.
        int minEditDistance = 1000;
        String pickedWordCandidate = "";

        List<String> candidateList = bundle
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (candidateList != null) {
            for (String word : candidateList) {
                // Text and candidate are compared character by character and case-sensitively, so
                // "Hello" against "hello" already costs 1.
                int tempEditDistance = calcEditDistance(sentence.text, word);
                if (tempEditDistance < minEditDistance) {
                    minEditDistance = tempEditDistance;
                    pickedWordCandidate = word;
                }
                // The check runs after each candidate, so the first one within the threshold wins
                // even if a later one is closer. For text "hello" (5 chars) and candidate "helo",
                // distance 1 <= 5 * 0.3 = 1.5, and the score shown is 100 - 1/5*100 = 80.0%.
                if (minEditDistance <= sentence.text.length()
                        * acceptableErrorRate) {
                    //success to pick word
                    resultsListener.OnSuccess();
                    setMessage(
                            "Successs",
                            String.format("\"%s\"\n(%3.1f%%)",
                                    pickedWordCandidate,
                                    100f - (float) minEditDistance
                                            / sentence.text.length() * 100
                            )
                    );
                    setDialogMode(MODE_SUCCESS);
                    return;
                }

            }
            // Reached when no candidate met the threshold. The message shows the closest candidate
            // and its score; for example, distance 3 on "hello" shows 40.0%.
            resultsListener.OnFailed();
            setMessage(
                    context.getString(R.string.failed),
                    String.format("\"%s\" (%3.1f%%)",
                            pickedWordCandidate,
                            100f - (float) minEditDistance
                                    / sentence.text.length() * 100
                    )
            );
            setDialogMode(MODE_FAILED);

        } else {
            // With no result list at all, the outcome is reported as failed, but both message
            // lines keep their previous text.
            resultsListener.OnFailed();
            setDialogMode(MODE_FAILED);
        }
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        resultsListener.OnReady();
    }

    @Override
    public void onError(int error) {
        // Any recognizer error code is handled the same way: the listener is told, and the failed
        // layout offers a retry.
        resultsListener.OnError();
        setDialogMode(MODE_FAILED);
        setMessage(context.getString(R.string.error),
                context.getString(R.string.error_has_occured));
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        // Only the first line changes while results are pending; the sentence stays visible.
        tv_msg1.setText("processing...");
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    /**
     * Called when the dialog is dismissed; each dialog is used once, so its recognizer is released.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Nothing recreates the recognizer after destroy, so a stopped dialog cannot listen again.
        recognizer.destroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Skips to a new sentence. The running recognition is cancelled first so that its
            // results are not graded against the new text. The dialog mode and the prompt line are
            // left unchanged.
            case R.id.btn_pass:
                //proceed next
                recognizer.cancel();
                // The new sentence is picked first, so listening uses its language.
                sentence = getRandomSentence();
                startListening();
                setMessage(null, sentence.getText());
                break;

            // Retries the same sentence after a failure and restores the question layout and
            // prompt.
            case R.id.btn_input:
                recognizer.cancel();
                startListening();
                setMessage(
                        context.getString(R.string.please_read_the_sentence_below),
                        sentence.getText()
                );
                setDialogMode(MODE_QUESTION);
                break;

            // The listener is notified before dismiss, and dismissing leads to onStop, which
            // destroys the recognizer.
            case R.id.btn_cancel:
                recognizer.cancel();
                resultsListener.OnCancel();
                dismiss();
                break;

            // Close is shown only in success mode, where OnSuccess has already been sent, so it
            // just dismisses.
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    /**
     * Edit distance with unit costs; edt[i][j] is the distance between the first i characters of
     * a and the first j of b.
     */
    private static int calcEditDistance(String a, String b) {
        int costs = 1;
        int la = a.length();
        int lb = b.length();

        // An empty string is as far from the other string as the other string's length.
        if (la == 0) {
            return lb;
        } else if (lb == 0) {
            return la;
        } else {
            // Row 0 and column 0 hold the distance from an empty prefix, which is just the prefix
            // length.
            int[][] edt = new int[la + 1][lb + 1];
            for (int i = 0; i <= la; i++) {
                edt[i][0] = i;
            }
            for (int j = 0; j <= lb; j++) {
                edt[0][j] = j;
            }
            for (int i = 1; i <= la; i++) {
                for (int j = 1; j <= lb; j++) {
                    String ss1 = a.substring(i - 1, i);
                    String ss2 = b.substring(j - 1, j);
                    if (ss1.equals(ss2)) {
                        costs = 0;
                    } else {
                        costs = 1;
                    }

                    // da removes a character of a, db inserts a character of b, and dc substitutes
                    // or matches; "hello" against "helo" ends at edt[5][4] = 1.
                    int da = edt[i - 1][j] + 1;
                    int db = edt[i][j - 1] + 1;
                    int dc = edt[i - 1][j - 1] + costs;
                    edt[i][j] = Math.min(Math.min(da, db), dc);
                }
            }
            return edt[la][lb];
        }
    }

    /**
     * Callbacks sent by the dialog: OnReady when the recognizer is ready for speech, OnSuccess or
     * OnFailed after grading, OnError on any recognizer error, and OnCancel from the cancel
     * button.
     */
    public interface RecognitionResultsListener {
        //if success to recognize
        public void OnSuccess();

        //if failed to recognize
        public void OnFailed();

        //if cancel clicked
        public void OnCancel();

        public void OnError();

        public void OnReady();
    }

    public void setOnRecognitionResultsListener(
            RecognitionResultsListener listener) {
        // Only one listener is held; a later call replaces the earlier one.
        resultsListener = listener;
    }
}
