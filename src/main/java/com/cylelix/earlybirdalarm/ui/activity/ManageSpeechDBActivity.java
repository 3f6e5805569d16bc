/*
 * Lets the user browse, add and delete speech sentences grouped by category. A spinner lists the
 * categories from sentenceDao followed by a trailing entry for creating a new one. Selecting a
 * real category reloads its sentences into the list, while selecting the trailing entry opens a
 * managed input dialog. The list adapter renders each sentence with a delete button tagged by its
 * id. Saves and deletes go through the DAO, then refresh reloads the list for the spinner's
 * current category. latestSelectedIndex remembers the last real category so the spinner can return
 * to it when the input dialog is dismissed.
 */
package com.cylelix.earlybirdalarm.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cylelix.earlybirdalarm.R;
import com.cylelix.earlybirdalarm.database.model.Sentence;
import com.cylelix.earlybirdalarm.ui.dialog.Dialogs;

import java.util.List;

public class ManageSpeechDBActivity extends BaseActivity implements View.OnClickListener {

    private Spinner spn_categories;
    private EditText et_sentence;
    private EditText et_newCategory;
    private ListView listview;

    private List<String> categories;
    private List<Sentence> data;

    private SentenceListAdapter sentenceAdapter;
    /**
     * Overwritten on every getView call, so it only holds the text view of the row bound last.
     */
    private TextView tv_sentence_item;
    /**
     * Position of the last real category chosen; it stays 0 until the user selects one.
     */
    private int latestSelectedIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_speech_db);

        spn_categories = (Spinner) findViewById(R.id.spn_categories);
        et_sentence = (EditText) findViewById(R.id.et_sentence);
        // Created in code rather than found in the layout, then reused as the content view of the
        // new-category dialog.
        et_newCategory = new EditText(ManageSpeechDBActivity.this);
        listview = (ListView) findViewById(android.R.id.list);

        // initSpinner must run first, because initListView reads the spinner's selected category
        // to load the first sentences.
        initSpinner();
        initListView();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPrepareDialog(int dialogIndex, Dialog dialog) {
        switch (Dialogs.values()[dialogIndex]) {
            case INPUT_NEW_SENTENCE:
                et_newCategory.setText("");
                break;
            default:
                super.onPrepareDialog(dialogIndex, dialog);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogIndex) {
        Dialog dialog = null;
        switch (Dialogs.values()[dialogIndex]) {
            case INPUT_NEW_SENTENCE:
                AlertDialog.Builder inputBuilder = new AlertDialog.Builder(this);
                inputBuilder.setTitle(R.string.new_category);
                inputBuilder.setView(et_newCategory);
                inputBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Returning the spinner to the last real category keeps the new-category
                        // entry from staying selected.
                        spn_categories.setSelection(latestSelectedIndex);
                    }
                });
                inputBuilder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String category = et_newCategory
                                        .getText().toString().trim();
                                if (!category.equals("")) {
                                    // Inserting at size - 1 puts the new name just before the
                                    // trailing new-category entry; with [A, B, New] the index is 2
                                    // and the list becomes [A, B, C, New]. Only this in-memory
                                    // list changes here.
                                    int index = categories.size() - 1;
                                    categories.add(index, category);
                                    TextView tv = (TextView) spn_categories
                                            .findViewById(android.R.id.text1);
                                    spn_categories.setSelection(index);
                                    tv.setText(category);
                                    refresh();
                                } else {
                                    // A blank name adds nothing; the last real category is
                                    // selected again, as on cancel.
                                    spn_categories.setSelection(latestSelectedIndex);
                                }

                            }
                        });
                inputBuilder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                spn_categories
                                        .setSelection(latestSelectedIndex);
                            }
                        });
                dialog = inputBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(dialogIndex);
                break;
        }

        return dialog;
    }


    private void initSpinner() {
        // The list returned by the DAO is extended in place with the new-category label, which
        // must stay last because position size - 1 is treated as that entry.
        categories = sentenceDao.getAllCategories();
        categories.add(getString(R.string.new_category));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                ManageSpeechDBActivity.this,
                android.R.layout.simple_spinner_item, categories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn_categories.setAdapter(adapter);

        spn_categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Choosing the trailing entry opens the input dialog and leaves
                // latestSelectedIndex unchanged.
                if (position == categories.size() - 1) {
                    showDialog(Dialogs.INPUT_NEW_SENTENCE.ordinal());
                } else {
                    latestSelectedIndex = position;
                    refresh();
                    // Scrolls back to the top for the newly chosen category.
                    listview.setSelectionFromTop(0, 0);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


    }

    private void initListView() {
        String category = (String) spn_categories.getSelectedItem();
        // Get the sentences of the selected category
        data = sentenceDao.getAllSentenceListByCategory(category);
        sentenceAdapter = new SentenceListAdapter(this, data);
        listview.setAdapter(sentenceAdapter);

    }


    private void refresh() {
        String category = (String) spn_categories.getSelectedItem();
        data = sentenceDao.getAllSentenceListByCategory(category);
        sentenceAdapter.setData(data);
        sentenceAdapter.notifyDataSetChanged();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Save Sentence to DB
            case R.id.btn_ok:

                String category = (String) spn_categories.getSelectedItem();
                String sentence = et_sentence.getText().toString();
                if (sentence.trim().equals("")) {
                    Toast.makeText(this, R.string.empty_string, Toast.LENGTH_SHORT).show();
                    return;
                }
                et_sentence.setText("");
                sentenceDao.newSentence(category, sentence);
                refresh();
                // Selecting at the item count, one past the last position, scrolls the list to its
                // end.
                listview.setSelection(listview.getAdapter().getCount());
                break;
            case R.id.ib_delete:
                // The tag holds the sentence id that getView stored on this button.
                Long sentence_id = (Long) v.getTag();
                sentenceDao.deleteSentence(sentence_id);
                refresh();
                break;
        }


    }

    class SentenceListAdapter extends BaseAdapter {

        Context context;
        private LayoutInflater inflater;
        private List<Sentence> data;

        private Resources resources;

        SentenceListAdapter(Context ctx, List<Sentence> data) {
            context = ctx;
            resources = ctx.getResources();
            inflater = (LayoutInflater) ctx.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;

        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A supplied recycled row is reused; a new one is inflated only when none is given.
            ViewGroup view = (ViewGroup) convertView;
            if (view == null) {
                view = (ViewGroup) inflater.inflate(R.layout.sentence_item, null);
            }

            Sentence sentence = data.get(position);

            tv_sentence_item = (TextView) view.findViewById(R.id.tv_sentence_item);
            tv_sentence_item.setText(sentence.getText());

            ImageView iv_delete = (ImageView) view.findViewById(R.id.ib_delete);
            iv_delete.setTag(sentence.getId());
            // Non-removable sentences hide the delete button with INVISIBLE, which keeps its
            // layout space.
            if (sentence.isRemovable()) {
                iv_delete.setVisibility(View.VISIBLE);
            } else {
                iv_delete.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        @Override
        public int getCount() {
            return (data == null) ? 0 : data.size();
        }

        /**
         * Rows are never looked up through getItem or getItemId; deletion uses the id stored in
         * the button's tag.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Replaces the list reference and redraws the rows.
         */
        public void setData(List<Sentence> data) {
            this.data = data;
            notifyDataSetChanged();
        }


        @Override
        public long getItemId(int position) {
            return 0;
        }

    }

}
