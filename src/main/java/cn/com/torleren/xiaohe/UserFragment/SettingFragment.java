/*
 * Shows and edits the signed-in user's profile. Creating the view posts message 0 to a main-looper
 * handler, which starts one background thread. That thread reads province.json from assets and
 * flattens it into three index-aligned picker lists and three name-to-code JSON maps, then posts
 * message 1 to mark the data loaded. Meanwhile a "User/edit" request fills the form fields and the
 * birthday, sex and area-code fields. setAreaData runs at the end of both paths and only acts once
 * both are ready. Clicks open the date, sex and area pickers, and save sends the edited values
 * back to "User/edit" with doSubmit set to 1.
 */
package cn.com.torleren.xiaohe.UserFragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;

import cn.com.torleren.xiaohe.Fragment.BaseFragment;
import cn.com.torleren.xiaohe.MainActivity;
import cn.com.torleren.xiaohe.R;
import cn.com.torleren.xiaohe.Util.Common;
import cn.com.torleren.xiaohe.Util.NewDatePicker;
import cn.com.torleren.xiaohe.Util.ShengBean;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles every registered view and dispatches on the view id.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private TextView loginName, pwdEdit, phoneEdit, birthday, area, sex;
    private EditText nickName, realName, job;
    private Button saveSetting;
    private DatePickerDialog datePickerDialog;
    /**
     * These stay null until the profile response sets them or the user picks a value; save sends
     * an empty string for any that are still null.
     */
    private Integer birthYear, birthMonth, birthDay, sexVal, areaId;
    /**
     * Kept in a field so that repeated taps while the picker is showing do not build a second
     * picker.
     */
    private OptionsPickerView pvOptions = null;
    /**
     * Set only by handler message 1, after parseJson has finished every list; it gates the area
     * picker and setAreaData.
     */
    private Boolean isLoaded = false;
    /**
     * Started at most once per fragment instance, because the handler creates it only while this
     * field is null.
     */
    private Thread thread;
    private Timer timer;


    /**
     * Index i here lines up with cityList.get(i) and districtList.get(i), and
     * cityList.get(i).get(j) lines up with districtList.get(i).get(j); the picker relies on this
     * alignment.
     */
    private ArrayList<ShengBean> provinceBeanList = new ArrayList<>();
    /**
     * Maps a province name to its code string; a repeated name keeps the last code put.
     */
    private JSONObject provinceKeys = new JSONObject();
    /**
     * Scratch list for the province being parsed, replaced on each outer iteration and then stored
     * in cityList.
     */
    private ArrayList<String> cities;
    private ArrayList<List<String>> cityList = new ArrayList<>();
    /**
     * Keys are "province_city" names joined with an underscore.
     */
    private JSONObject cityKeys = new JSONObject();
    private ArrayList<String> district;
    private ArrayList<List<List<String>>> districtList = new ArrayList<>();
    /**
     * Scratch per-province list of district lists, stored in districtList.
     */
    private ArrayList<List<String>> districts;
    /**
     * Keys are "province_city_district"; setAreaData turns a matching key back into a label.
     */
    private JSONObject districtKeys = new JSONObject();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.setting, container, false);
        TextView appTitle = view.findViewById(R.id.appTitle);
        appTitle.setText("修改资料");

        // Asset parsing starts here, in parallel with the profile request below.
        handler.sendEmptyMessage(0);
        loginName = view.findViewById(R.id.loginName);
        pwdEdit = view.findViewById(R.id.pwdEdit);
        nickName = view.findViewById(R.id.nickName);
        realName = view.findViewById(R.id.realName);
        job = view.findViewById(R.id.job);
        phoneEdit = view.findViewById(R.id.phoneEdit);
        birthday = view.findViewById(R.id.birthday);
        area = view.findViewById(R.id.area);
        sex = view.findViewById(R.id.sex);
        saveSetting = view.findViewById(R.id.saveSetting);

        view.findViewById(R.id.historyBack).setOnClickListener(this);
        phoneEdit.setOnClickListener(this);
        birthday.setOnClickListener(this);
        area.setOnClickListener(this);
        sex.setOnClickListener(this);
        saveSetting.setOnClickListener(this);
        pwdEdit.setOnClickListener(this);
        view.findViewById(R.id.logout).setOnClickListener(this);

        // Parameters are built as a list of two-element [key, value] lists.
        ArrayList param = new ArrayList<ArrayList<String>>();
        param.add(new ArrayList<String>(){{
            add("userId");
            add(getUserId());
        }});

        request("User/edit", param, new Function<JSONObject,JSONObject>(){
            @Override
            public JSONObject apply(JSONObject input) {
                try {
                    // A missing key throws, and the catch below skips every field after it,
                    // including setAreaData.
                    JSONObject member = input.getJSONObject("member");
                    loginName.setText(member.getString("member_name"));
                    pwdEdit.setText("修改密码");
                    nickName.setText(member.getString("nickname"));
                    realName.setText(member.getString("real_name"));
                    job.setText(member.getString("job"));
                    String phone = member.getString("phone");
                    // The number is displayed only when Common.isMobile accepts it; otherwise only
                    // the button label changes.
                    if (Common.isMobile(phone)) {
                        TextView phoneView = view.findViewById(R.id.phone);
                        phoneView.setText(phone);
                        phoneEdit.setText("修改手机号");
                    } else {
                        phoneEdit.setText("完善手机号");
                    }

                    // The tip appears only when is_send is 0 and the configured credit is above
                    // zero.
                    Integer credit = Integer.parseInt(getConfig("PROFILE_CREDIT"));
                    if (member.getInt("is_send")==0 && credit > 0) {
                        TextView creditTip = view.findViewById(R.id.creditTip);
                        creditTip.setText("请完善资料，您将获得" + credit + getConfig("CREDIT_NAME"));
                        creditTip.setVisibility(View.VISIBLE);
                    }
                    // Code 1 and code 2 have their own labels; any other code falls to the third
                    // label.
                    sexVal = member.getInt("sex");
                    sex.setText(sexVal == 1 ? "男" : sexVal == 2 ? "女" : "保密");
                    birthYear = member.getInt("birth_year");
                    birthMonth = member.getInt("birth_month");
                    birthDay = member.getInt("birth_day");
                    areaId = member.getInt("cityarea");

                    // Unpadded, so year 1990, month 5, day 3 shows as "1990-5-3".
                    birthday.setText(birthYear+"-"+birthMonth+"-"+birthDay);

                    // If parsing has not finished yet, message 1 calls this again later.
                    setAreaData();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return  null;
            }
        });
        return view;
    }

    /**
     * Scans districtKeys for a code equal to areaId and shows the first matching key with
     * underscores turned into spaces. Only district keys are searched, so a province-level or
     * city-level code leaves the label unchanged. JSONObject.getInt turns the stored code string
     * into a number, so "110101" compares equal to 110101.
     */
    private void setAreaData() {
        if (areaId != null && areaId > 0 && isLoaded) {
            try {
                Iterator keys = districtKeys.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    Integer id = districtKeys.getInt(key);
                    if (areaId.equals(id)) {
                        area.setText(key.replace("_", " "));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.historyBack:
                historyBack();
                break;
            case R.id.birthday:
                Calendar calendar = Calendar.getInstance();
                // Any part not loaded yet, or stored as zero or less, falls back to today's value.
                int year = birthYear != null && birthYear > 0 ? birthYear : calendar.get(Calendar.YEAR);
                // Calendar months are zero-based, so a stored month of 5 becomes 4 for the dialog.
                int month = birthMonth != null && birthMonth > 0 ? birthMonth - 1 : calendar.get(Calendar.MONTH);
                int day = birthDay != null && birthDay > 0 ? birthDay : calendar.get(Calendar.DAY_OF_MONTH);
                datePickerDialog = new NewDatePicker(getContext(), DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        birthYear = year;
                        // Converts back to one-based: a dialog month of 4 is stored as 5.
                        birthMonth = month+1;
                        birthDay = day;
                        birthday.setText(birthYear+"-"+birthMonth+"-"+birthDay);
                    }
                }, year, month, day);
                datePickerDialog.show();

                break;
            case R.id.phoneEdit:
                redirect(new PhoneFragment());
                break;
            case R.id.pwdEdit:
                redirect(new PwdFragment());
                break;
            case R.id.area:
                // The picker lists are only complete after message 1, so the picker is blocked
                // until then.
                if (!isLoaded){
                    toast(getActivity(), "数据处理中");
                } else {
                    // A new picker is built only when none exists or the previous one is no longer
                    // showing.
                    if (pvOptions == null || !pvOptions.isShowing()) {
                        pvOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                                // Provinces without cities and cities without districts hold one
                                // "" entry, so all three indexes are always valid for the aligned
                                // lists.
                                String province = provinceBeanList.get(options1).getPickerViewText();
                                String city = cityList.get(options1).get(options2);
                                String dist = districtList.get(options1).get(options2).get(options3);
                                area.setText(province+" "+city+" "+dist);
                                try {
                                    // The most specific non-empty level wins. A pick with an empty
                                    // city and district keeps the province code, and a pick with a
                                    // city but an empty district keeps the city code.
                                    areaId = provinceKeys.getInt(province);
                                    if (!city.equals("")) {
                                        areaId = cityKeys.getInt(province+"_"+city);
                                    }
                                    if (!dist.equals("")) {
                                        areaId = districtKeys.getInt(province+"_"+city+"_"+dist);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                pvOptions.dismiss();
                            }
                        })
                        .setTitleText("城市选择")
                        .setContentTextSize(14)
                        .setCancelText("取消")
                        .setSubmitText("确定")
                        .build();

                        // All three lists are passed together; their nesting must match the
                        // alignment built in parseJson.
                        pvOptions.setPicker(provinceBeanList, cityList, districtList);
                        pvOptions.show();
                    }
                }
                break;
            case R.id.sex:
                // Built anew on every tap; the choice only updates sexVal and the label until
                // save.
                OptionsPickerView sexOptions = new OptionsPickerBuilder(getActivity(), new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v) {
                        // The picker index is the sex code, because the list order below is
                        // undisclosed, male, female.
                        sexVal = options1;
                        sex.setText(sexVal == 1 ? "男" : sexVal == 2 ? "女" : "保密");
                    }
                })
                .setTitleText("选择性别")
                .setContentTextSize(14)
                .setCancelText("取消")
                .setSubmitText("确定")
                .build();
                ArrayList options = new ArrayList<String>() {{
                    add("保密");
                    add("男");
                    add("女");
                }};
                sexOptions.setPicker(options);
                sexOptions.show();
                break;
            case R.id.saveSetting:
                // Saving sends the same userId plus doSubmit=1 and every editable value to
                // "User/edit".
                ArrayList param = new ArrayList<ArrayList<String>>();
                param.add(new ArrayList<String>(){{
                    add("userId");
                    add(getUserId());
                }});
                param.add(new ArrayList<String>(){{
                    add("doSubmit");
                    add("1");
                }});
                param.add(new ArrayList<String>(){{
                    add("nickname");
                    add(nickName.getText().toString());
                }});
                param.add(new ArrayList<String>(){{
                    add("realName");
                    add(realName.getText().toString());
                }});
                param.add(new ArrayList<String>(){{
                    add("job");
                    add(job.getText().toString());
                }});
                param.add(new ArrayList<String>(){{
                    add("sex");
                    // Before the profile has come and without a pick, sex and birthday are sent empty.
                    add(sexVal == null ? "" : sexVal.toString());
                }});
                param.add(new ArrayList<String>(){{
                    add("birthday");
                    // Both the profile load and the date dialog set year, month and day together,
                    // so a non-null year comes with the other two, in the same unpadded form the
                    // label uses.
                    add(birthYear == null ? "" : birthYear+"-"+birthMonth+"-"+birthDay);
                }});
                param.add(new ArrayList<String>(){{
                    add("cityArea");
                    add(areaId == null ? "" : areaId.toString());
                }});

                // Only the response "info" text is used, shown as a toast.
                request("User/edit", param, new Function<JSONObject,JSONObject>(){
                    @Override
                    public JSONObject apply(JSONObject input) {
                        try {
                            toast(getActivity(), input.getString("info"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
                break;
            case R.id.logout:
                // The cast requires the host activity to be MainActivity.
                MainActivity activity = (MainActivity) getActivity();
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage("您确定要退出登录吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The user id is cleared with an empty string, then this fragment
                                // is popped synchronously before tab 0 is selected.
                                setUserId("");
                                getFragmentManager().popBackStackImmediate();
                                activity.initSelectTab(0);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create();
                alert.show();
                break;
            default:
                break;
        }
    }


    /**
     * Created as a field initializer, so it exists before onCreateView sends message 0. Message 0
     * starts the parser thread, and message 1 arrives from that thread when parsing is complete.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                if (thread == null) {
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The asset read and the parse both run off the main thread; only the
                            // handler's message 1 touches the views.
                            String data = getJson(getActivity(), "province.json");
                            parseJson(data);
                        }
                    });
                    thread.start();
                }
            } else if (msg.what == 1) {
                isLoaded = true;
                setAreaData();
            }
        }
    };

    /**
     * The top-level keys are province codes, each holding a "name" and an optional "child" object
     * of cities keyed by code; each city has the same shape one level down. Missing levels are
     * padded with "", so every province has at least one city and every city at least one
     * district. Message 1 is sent only after the whole parse, so a JSONException leaves isLoaded
     * false.
     */
    private void parseJson(String data) {
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String code = keys.next();
                String name = json.getJSONObject(code).getString("name");
                // A missing "child" becomes an empty object, so the city loop below adds nothing
                // and the padding branch runs.
                JSONObject child = json.getJSONObject(code).has("child") ? json.getJSONObject(code).getJSONObject("child") : new JSONObject();

                provinceBeanList.add(new ShengBean(name));
                provinceKeys.put(name, code);

                Iterator<String> childKeys = child.keys();
                cities = new ArrayList<>();
                districts = new ArrayList<>();
                if (childKeys.hasNext()) {
                    while (childKeys.hasNext()) {
                        String cityCode = childKeys.next();
                        String cityName = child.getJSONObject(cityCode).getString("name");
                        JSONObject distObj = child.getJSONObject(cityCode).has("child") ? child.getJSONObject(cityCode).getJSONObject("child") : new JSONObject();

                        cities.add(cityName);
                        cityKeys.put(name+"_"+cityName, cityCode);

                        Iterator<String> distKeys = distObj.keys();
                        district = new ArrayList<>();
                        if (distKeys.hasNext()) {
                            while (distKeys.hasNext()) {
                                String distCode = distKeys.next();
                                String distName = distObj.getJSONObject(distCode).getString("name");

                                district.add(distName);
                                // Districts with the same joined name overwrite each other's code.
                                districtKeys.put(name+"_"+cityName+"_"+distName, distCode);
                            }
                        } else {
                            // A placeholder so that a city without districts still has one
                            // selectable column entry.
                            district.add("");
                        }
                        districts.add(district);
                    }
                } else {
                    cities.add("");
                    districts.add(new ArrayList<String>() {{
                        add("");
                    }});
                }
                // Added after the inner loops, keeping this index equal to the province's index in
                // provinceBeanList.
                districtList.add(districts);
                cityList.add(cities);
            }

            handler.sendEmptyMessage(1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined without separators. On an IOException the text read so far is returned,
     * which the parse then rejects.
     */
    private String getJson(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any messages still queued when the fragment is destroyed.
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
    }
}
