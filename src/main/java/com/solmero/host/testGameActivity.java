/*
 * Test screen that shows one button per ad placement in a grid and, when a button is tapped, calls
 * the matching ad method or opens a screen. onCreate makes the window fullscreen, sets the layout,
 * hides the system bars, then builds the item list, attaches the adapter, shows the SDK version
 * and displays a banner. The adapter reads the activity's item list directly, so the list order is
 * the grid order. A tapped button switches on its item's type code to choose the call.
 */
package com.solmero.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.beldavel.LLActivity.LLActivity;
import com.facebook.login.R;
import com.kuaiyouxi.gamepad.sdk.shell.assist.SDKAssist;

import java.util.ArrayList;
import java.util.List;

public class testGameActivity extends LLActivity {
    public static final int OwnWebView = 291;
    public static final int OwnReward = 563;

    /**
     * These constants are type codes, not addresses; every value must differ because the click
     * handler uses them as case labels, and Java rejects duplicate labels.
     */
    public static final int url1 = 0;
    public static final int url2 = -1;
    public static final int Splash = 1;
    public static final int TimingBanner = 2;
    public static final int TimingInsert = 3;
    public static final int SecondInsert = 4;
    public static final int HomeInsert = 5;
    public static final int ExitInsert = 6;
    public static final int OtherInsert = 7;
    public static final int DieInsert = 8;
    public static final int LevelEndInsert = 9;
    public static final int LoadingInert = 10;
    public static final int RewardVideo = 11;
    public static final int OtherRewardVideo = 12;
    public static final int DieRewardVideo = 13;
    public static final int LevelEndRewardVideo = 14;
    public static final int ChestRewardVideo = 15;
    public static final int WheelRewardVideo = 16;
    public static final int OfflineRewardVideo = 17;  // 离线领取
    public static final int FullVideo = 18;
    public static final int OtherFullVideo = 19;


    /**
     * Filled once by initItems and read by AdAdapter, an inner class, for the count, labels and
     * click dispatch.
     */
    List<AdItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.abc_action_bar_title_item);
        hideSystemUi();
        // Runs after setContentView because it looks up views with findViewById, which searches
        // the content that was just set.
        initItems();

    }

    private void initItems() {
        items = new ArrayList<>();
        // Insertion order sets the grid order, not the numeric codes: Splash is cell 0,
        // TimingBanner and TimingInsert come near the end, and url2 is the last of 21 cells, at
        // position 20.
        items.add(new AdItem(Splash, "开屏"));


        items.add(new AdItem(SecondInsert, "二号插屏"));
        items.add(new AdItem(HomeInsert, "Home插屏"));
        items.add(new AdItem(ExitInsert, "退出插屏"));
        items.add(new AdItem(OtherInsert, "其他插屏"));
        items.add(new AdItem(DieInsert, "死亡插屏"));
        items.add(new AdItem(LevelEndInsert, "通关插屏"));
        items.add(new AdItem(LoadingInert, "切换插屏"));

        items.add(new AdItem(RewardVideo, "普通激励视频"));
        items.add(new AdItem(OtherRewardVideo, "其他激励视频"));
        items.add(new AdItem(DieRewardVideo, "死亡激励视频"));
        items.add(new AdItem(LevelEndRewardVideo, "关卡结束激励视频"));
        items.add(new AdItem(ChestRewardVideo, "宝箱激励视频"));
        items.add(new AdItem(WheelRewardVideo, "转盘激励视频"));
        items.add(new AdItem(OfflineRewardVideo, "离线激勵視頻"));

        items.add(new AdItem(FullVideo, "普通全屏視頻"));
        items.add(new AdItem(OtherFullVideo, "其他全屏視頻"));
        items.add(new AdItem(TimingBanner, "定時橫幅"));
        items.add(new AdItem(TimingInsert, "定時插屏"));
        items.add(new AdItem(url1, "外链白"));
        items.add(new AdItem(url2, "外链黑"));






        GridView gv = findViewById(com.solmero.jmgm.R.mipmap.ic_launcher_round);
        // The adapter gets this activity as the Context it uses to create buttons.
        gv.setAdapter(new AdAdapter(this));
        TextView versionTv = findViewById(com.solmero.jmgm.R.mipmap.ic_launcher);
        Log.e("AdDemo", "getSDKVersionInfo:" + MobAssist.getSDKVersionInfo());
        versionTv.setText(MobAssist.getSDKVersionInfo());
        // The banner is requested only after the grid and the version text are set up.
        SDKAssist.showBanner();
    }

    protected void hideSystemUi() {
        // API 12 to 18 hides the navigation and status bars; 19 and above also adds sticky
        // immersive mode; 11 and below are left unchanged. For example, API 16 takes the first
        // branch and API 30 the second.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

    }

    /**
     * Pairs a type code, which drives the click switch, with the button text.
     */
    public class AdItem {
        public String getLabel() {
            return label;
        }

        int type;
        String label;

        public AdItem(int type, String label) {
            this.type = type;
            this.label = label;
        }
    }

    public class AdAdapter extends BaseAdapter {

        Context context;

        public AdAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // With the list built in initItems, this returns 21.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, which is also the index into items.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new Button is built only when there is no view to recycle; its holder is stored in
            // the tag so that a reused view recovers it without a new cast.
            if (convertView == null) {
                convertView = new Button(context);
                convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                holder = new ViewHolder();
                holder.button = (Button) convertView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // If an entry were null, a recycled button would keep its previous text and click
            // listener.
            if (items.get(position) != null) {
                holder.button.setText(items.get(position).label);
                // A fresh listener is set on every call, so a recycled button always acts on its
                // current position, which the listener captures as a final value.
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("AdDemo", "点击了:"+position+"\t"+items.get(position).getLabel());
                        // A code without a case, such as OwnWebView, does nothing when tapped.
                        switch (items.get(position).type) {
                            case url2:
                                Uri uri = Uri.parse("https://www.google.com");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                break;

                            // Code 0 closes the "other" insert instead of opening a link.
                            case url1:
                                MobAssist.CloseOtherInsert();
                                break;

                            case Splash:
                                try {
                                    // Reuses the intent variable declared in the url2 case; in a
                                    // switch block it stays in scope for later cases but must be
                                    // assigned again here.
                                    intent = new Intent();
                                    intent.setComponent(new ComponentName(getPackageName(), "com.solmero.SplashActivity"));
                                    startActivity(intent);
                                    // Finishing after the launch takes this test screen off the
                                    // back stack; if the start fails, the exception is printed and
                                    // the screen stays open.
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case TimingBanner:
                                MobAssist.showTimingBanner();// 定时横幅
                                break;
                            case TimingInsert:
                                MobAssist.showTimingInsert();// 定时插屏
                                break;
                            case SecondInsert:
                                MobAssist.showSecondInsert();// 二号位插屏
                                break;
                            case HomeInsert:
                                MobAssist.showHomeInsert();//主界面的插屏
                                break;
                            case ExitInsert:
                                MobAssist.showExitInsert();//退出插屏
                                break;

                            case OtherInsert:
                                MobAssist.showOtherInsert();//其他插屏
                                break;
                            case DieInsert:
                                // Some show methods take one argument and receive null here, while
                                // others take none.
                                MobAssist.showDieInsert(null);//死亡插屏
                                break;
                            case LevelEndInsert:
                                MobAssist.showLevelEndInsert();//通关插屏
                                break;
                            case LoadingInert:
                                MobAssist.showLoadingInert(null); //切换游戏插屏
                                break;
                            case RewardVideo:
                                MobAssist.showRewardVideo(null); //激励视频
                                break;
                            case OtherRewardVideo:
                                MobAssist.showOtherRewardVideo(null); //激励视频
                                break;
                            case DieRewardVideo:
                                MobAssist.showDieRewardVideo(null); //激励视频
                                break;
                            case LevelEndRewardVideo:
                                MobAssist.showLevelEndRewardVideo(null); //激励视频
                                break;
                            case ChestRewardVideo:
                                MobAssist.showChestRewardVideo(null); //激励视频
                                break;
                            case WheelRewardVideo:
                                MobAssist.showWheelRewardVideo(null); //激励视频
                                break;
                            case OfflineRewardVideo:
                                MobAssist.showOfflineRewardVideo(null); //领取离线收益的视频
                                break;

                            case FullVideo:
                                MobAssist.showFullVideo(null); //全屏视频
                                break;
                            case OtherFullVideo:
                                MobAssist.showOtherFullVideo(); //全屏视频
                                break;

                        }
                    }
                });
            }
            // Returns the recycled or newly created button, so the grid reuses views as cells
            // scroll.
            return convertView;
        }
    }

    /**
     * Holds the same Button that serves as the cell view, and is kept in its tag.
     */
    public class ViewHolder {
        Button button;
    }
}
