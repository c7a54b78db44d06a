/*
 * Shows the strings passed in extra "data" as a list, narrows it to the names containing the typed
 * text, and returns the tapped name in extra "dept" with RESULT_OK. The back button finishes
 * without setting a result, so the caller gets RESULT_CANCELED. Each text change rebuilds the
 * adapter's contents from the untouched original list, so filtering never loses names.
 */
package tw.selnevio.ixtator.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import tw.com.ixtator.tcat.R;

/**
 * Lists the names passed in extra "data", filters them as the user types and returns the tapped
 * one in extra "dept".
 */
public class SearchListActivity extends BaseActivity {

    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);

        // The caller's full list; it is only read from here on. If the "data" extra is missing
        // this is null and the copy on the next line throws.
        final ArrayList<String> names = getIntent().getStringArrayListExtra("data");
        // The adapter gets a copy because ArrayAdapter.clear() empties the list it was given;
        // without the copy, the first keystroke would also wipe the names that filtering reads
        // from.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>(names));
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // getItem reads the filtered list, so the position is the row as currently shown,
                // not an index into the original names.
                intent.putExtra("dept", adapter.getItem(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        EditText searchText = (EditText) findViewById(R.id.search_edit_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the names that contain the typed text anywhere.
                adapter.clear();
                // contains is case-sensitive, and empty text matches every name, so clearing the
                // search box brings back the whole list.
                for (String name : names) {
                    if (name.contains(s)) {
                        adapter.add(name);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult here, so the caller sees RESULT_CANCELED and no "dept" extra.
                finish();
            }
        });
    }
}
