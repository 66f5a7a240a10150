/*
 * Shows a password-change form and validates it locally. Both passwords must be at least six
 * characters after trimming, and the new one must equal its repeat. It then posts the user id and
 * all three fields to "User/changepwd". The server's "info" text is always toasted, and the screen
 * closes only when "msg" is "ok".
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*
修改密码
 */
public class PwdFragment extends BaseFragment implements View.OnClickListener {
    private Button btn;
    private View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.password,container,false);
        TextView title = view.findViewById(R.id.appTitle);
        title.setText("修改密码");
        btn = view.findViewById(R.id.btn);
        btn.setOnClickListener(this);
        view.findViewById(R.id.historyBack).setOnClickListener(this);
        return  view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn:
                // Values are trimmed before checking and sending, so surrounding spaces never
                // count toward the length or reach the server.
                String oldPwd = ((EditText)view.findViewById(R.id.oldPwd)).getText().toString().trim();
                String newPwd = ((EditText)view.findViewById(R.id.newPwd)).getText().toString().trim();
                String reNewPwd = ((EditText)view.findViewById(R.id.reNewPwd)).getText().toString().trim();
                // Rejects fewer than six characters, so "abc12" (5) fails and "abc123" (6) passes;
                // checks stop at the first failure, each with its own toast.
                if (oldPwd.length()<6){
                    toast(getActivity(),"旧密码要大于6位");
                    return;
                }
                if (newPwd.length()<6){
                    toast(getActivity(),"新密码要大于6位");
                    return;
                }
                // Compared after trimming, so "secret1" and "secret1 " count as equal.
                if (!newPwd.equals(reNewPwd)){
                    toast(getActivity(),"两处密码不一致");
                    return;
                }
                ArrayList param = new ArrayList();
                param.add(new ArrayList<String>(){{
                    add("userId");
                    add(getUserId());
                }});
                param.add(new ArrayList<String>(){{
                    add("oldPwd");
                    add(oldPwd);
                }});
                param.add(new ArrayList<String>(){{
                    add("newPwd");
                    add(newPwd);
                }});
                // The repeated password is sent as well, though it already matched locally.
                param.add(new ArrayList<String>(){{
                    add("reNewPwd");
                    add(reNewPwd);
                }});
                request("User/changepwd",param, new Function() {
                    @Override
                    public Object apply(Object input) {
                        try {
                            JSONObject json = (JSONObject) input;
                            toast(getActivity(),json.getString("info"));
                            if (json.getString("msg").equals("ok")){
                                historyBack();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
                break;
            case R.id.historyBack:
                historyBack();
                break;
        }
    }
}
