/*
 * Shows one message. The id passed in the arguments under detailId is sent with the user id to
 * Message/info, and the returned title, content and time are written into the inflated view. An
 * empty id shows an error toast instead, and no request is made.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Kept so that setText can find the text views when the response arrives.
     */
    private View view;
    private String detailId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.message_detail, container, false);
        TextView title = view.findViewById(R.id.appTitle);
        title.setText("详情");
        view.findViewById(R.id.historyBack).setOnClickListener(this);

        detailId = getArguments().getString("detailId");
        // An empty id stops here and leaves the layout without data.
        if (detailId.equals("")) {
            toast(getActivity(), "参数错误");
            return view;
        }

        loadData();

        return view;
    }

    private void loadData() {
        // The [name, value] pairs are userId first, then the message id.
        ArrayList param = new ArrayList<ArrayList<String>>();
        param.add(new ArrayList<String>() {{
            add("userId");
            add(getUserId());
        }});
        param.add(new ArrayList<String>() {{
            add("id");
            add(detailId);
        }});
        request("Message/info", param, new Function() {
            @Nullable
            @Override
            public Object apply(@Nullable Object input) {
                try {
                    // The fields are read from the response's info object. A missing key throws,
                    // and the fields after it stay unset.
                    JSONObject jsonObject = ((JSONObject) input).getJSONObject("info");
                    setText(R.id.name, jsonObject.getString("title"));
                    setText(R.id.detail, jsonObject.getString("content"));
                    setText(R.id.addTime, jsonObject.getString("add_time"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    private void setText(int id, String text) {
        // Looks the id up in the stored root view, so onCreateView must have run first.
        TextView textView = view.findViewById(id);
        textView.setText(text);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.historyBack) {
            historyBack();
        }
    }
}
