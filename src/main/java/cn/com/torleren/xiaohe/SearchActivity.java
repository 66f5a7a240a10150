/*
 * A search screen with a keyword box, a three-option category spinner, and chips for search
 * history and recommendations that come from the server. onCreate wires the click handlers and
 * loads page 1 through getData, which posts to Search/history and fills the two flow layouts.
 * Tapping searchLoop raises page and fetches a different recommendation batch. Neither a chip tap
 * nor a keyword submit searches here: each sets a RESULT_OK result intent carrying belong, title
 * and callback=1, then finishes.
 */
package cn.com.torleren.xiaohe;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import com.google.android.material.internal.FlowLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener{
    private FlowLayout searchHistory;
    private FlowLayout searchRecommend;
    private Spinner spinner;
    private EditText searchKeyword;
    /**
     * The page sent to Search/history, counting from 1; getData treats 1 as the first load.
     */
    private int page = 1;
    /**
     * Request parameters shared across calls: index 0 holds the userId pair and index 1 the page
     * pair. Both are appended only when page is 1, and later calls overwrite index 1 in place.
     */
    private ArrayList param = new ArrayList();
    /**
     * Gates the clear and refresh taps; nothing in this class ever sets it to false.
     */
    private Boolean isOver = true;
    /**
     * The spinner position (0, 1 or 2) sent as the belong extra; it stays 0 if the user never
     * picks.
     */
    private int selectBelong = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        //全屏
        fullScreen(this);
        initView();
        setSpinner();
        setTextViewListener(R.id.historyBack);
        setTextViewListener(R.id.doCancel);
        setTextViewListener(R.id.doSearch);
        setTextViewListener(R.id.searchClear);
        setTextViewListener(R.id.searchLoop);
        // Must be 1 on the first getData so that param gets both entries; later calls only replace
        // index 1.
        page = 1;
        getData();
    }

    private void initView() {
        searchHistory = findViewById(R.id.searchHistory);
        searchRecommend = findViewById(R.id.searchRecommend);
        spinner = findViewById(R.id.spinner);
        searchKeyword = findViewById(R.id.searchKeyword);
        //自动获取焦点
        searchKeyword.setFocusable(true);
        searchKeyword.setFocusableInTouchMode(true);
        searchKeyword.requestFocus();
        searchKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done or Search key takes the same path as the search button.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearchAction();
                }
                return false;
            }
        });

    }

    private void setSpinner() {
        // The chosen index, not the label, becomes belong: 0 for title, 1 for person name, 2 for
        // class.
        String[] strings = new String[]{"标题","人名","班级"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.search_spinner_item, strings);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.search_spinner_popup_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectBelong = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void getData() {
        // Example: the first call builds param = [[userId, id], [page, "1"]]; after one searchLoop
        // tap, index 1 becomes [page, "2"] and index 0 is kept.
        if (page == 1){
            param.add(new ArrayList<String>(){{
                add("userId");add(getUserId_2());
            }});
            param.add(new ArrayList<String>(){{
                add("page");add(page+"");
            }});
        }else{
            param.set(1,new ArrayList<String>(){{
                add("page");add(page+"");
            }});
        }
        request("Search/history", param, new Function() {
            @Override
            public Object apply(Object input) {
                try {
                    JSONObject res = (JSONObject) input;
                    // Recommendations are cleared before every fill, so each refresh shows only
                    // the new batch.
                    searchRecommend.removeAllViews();
                    loopJsonArr(res.getJSONArray("recommend"),searchRecommend);
                    // History and section visibility are handled only on page 1, so refreshing
                    // never appends duplicate history chips.
                    if(page == 1){
                        ((LinearLayout)searchRecommend.getParent()).setVisibility(View.VISIBLE);
                        // History is optional in the response; without it, the history section
                        // keeps the visibility the layout gives it.
                        if(res.has("history")){
                            loopJsonArr(res.getJSONArray("history"),searchHistory);
                            ((LinearLayout) searchHistory.getParent()).setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    // A missing key or a malformed entry only logs; any chips added before the
                    // failure stay on screen.
                    e.printStackTrace();
                }
                return null;
            }
        },this);
    }

    /**
     * Appends one chip per element in order and never clears the layout, so callers clear it first
     * when they need to.
     */
    private void loopJsonArr(JSONArray array,FlowLayout layout) throws JSONException {
        for (int i = 0;i<array.length();i++){
            layout.addView(createTextView(array.getJSONObject(i)));
        }
    }

    /**
     * Each element must carry both title and belong strings; otherwise JSONException reaches
     * loopJsonArr and stops the remaining chips.
     */
    private TextView createTextView(JSONObject info) throws JSONException {
        String title = info.getString("title");
        String belong = info.getString("belong");
        TextView textView = new TextView(this);
        textView.setText(title);
        textView.setTextSize(12);
        textView.setPadding(15,5,15,5);
        textView.setBackgroundResource(R.color.searchBg);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A chip returns its server belong value as is, while startSearchAction sends the
                // spinner index instead.
                Intent intent = new Intent(SearchActivity.this,MainActivity.class);
                intent.putExtra("belong",belong);
                intent.putExtra("title",title);
                intent.putExtra("callback",1);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        return textView;
    }

    private void setTextViewListener(int id){
        findViewById(id).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Cancel and the back arrow fall through to the same back navigation.
            case R.id.doCancel:
            case R.id.historyBack:
                onBackPressed();
                break;
            case R.id.doSearch:
                startSearchAction();
                break;
            case R.id.searchClear:
                if(!isOver){return;}
                // Uses a separate list so that the shared paging param is left unchanged.
                ArrayList clearParam = new ArrayList();
                clearParam.add(new ArrayList<String>(){{
                    add("userId");add(getUserId_2());
                }});
                request("Search/historyclear", clearParam, new Function() {
                    @Override
                    public Object apply(Object input) {
                        try {
                            JSONObject res = (JSONObject) input;
                            // Only an exact msg of ok clears and hides history; any other reply
                            // leaves it visible.
                            if(res.getString("msg").equals("ok")){
                                searchHistory.removeAllViews();
                                ((LinearLayout) searchHistory.getParent()).setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                },this);
                break;
            case R.id.searchLoop:
                if(!isOver){return;}
                // Each tap requests the next page; only the recommendations are redrawn.
                page ++;
                getData();
                break;
        }
    }

    private void startSearchAction() {
        // Whitespace-only input counts as empty and only shows a toast, so the screen stays open.
        String searchContent = searchKeyword.getText().toString().trim();
        if(searchContent.equals("")){
            toast(this,"请输入搜索关键词");
            return;
        }
        Intent intent = new Intent(this,MainActivity.class);
        // Sent as a string, for example "2" for the third spinner option.
        intent.putExtra("belong",selectBelong+"");
        intent.putExtra("title",searchContent);
        intent.putExtra("callback",1);
        setResult(RESULT_OK,intent);
        finish();
    }
}
