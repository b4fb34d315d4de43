/*
 * Runs in the background to fetch the recommended poem id and to store it alongside the local one
 * in the "service" preferences. It posts a notification at most once per day. doInBackground reads
 * the last notification time, asks the server, and writes every preference change in one commit at
 * the end. showNotification builds the notice from the local database and opens PoemDetailActivity
 * when tapped.
 */
package com.taltarix.wenjin.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.taltarix.wenjin.R;
import com.taltarix.wenjin.db.SQLHelper;
import com.taltarix.wenjin.game.Game;
import com.taltarix.wenjin.poem.PoemDetailActivity;

import java.util.Calendar;

import org.json.JSONArray;

public class RecomendTask extends AsyncTask<String, Integer, Boolean> {

	private Context context;
    public static final String RECOMMEND_LOCAL_ID="RECOMMEND_LOCAL";
    public static final String RECOMMEND_SERVER_ID="RECOMMEND_SERVER";

	public RecomendTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		SharedPreferences setting = context.getSharedPreferences("service",
				Context.MODE_PRIVATE);
		long lastRecomendTime = setting.getLong("lastRecomendTime", 0);
        // The local id is saved first and stays in recomendId if the server call fails, because
        // the -1 written below goes only to preferences. The notification then falls back to the
        // local poem.
        long recomendId = SQLHelper.getInstance(context).getNativeRecomend();
        SharedPreferences.Editor editor = setting.edit();
        editor.putLong(RECOMMEND_LOCAL_ID, recomendId);
		try {
			ApacheResponse response = ApacheHttpConnection.doGet(null,
					Constant.GET_RECOMMEND);
			ResponseJSON json =new ResponseJSON(response.getResult());
			if (json.isSuccess()) {
				JSONArray array = json.getArrayData();
                // An empty array makes getLong(0) throw, which lands in the catch and stores -1.
                recomendId=array.getLong(0);
				editor.putLong(RECOMMEND_SERVER_ID, recomendId);
			} else {
                editor.putLong(RECOMMEND_SERVER_ID, -1);
			}
		} catch (Exception e) {
            editor.putLong(RECOMMEND_SERVER_ID, -1);
		}
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastRecomendTime);
        Calendar calendarToday = Calendar.getInstance();
        calendarToday.setTimeInMillis(System.currentTimeMillis());
        // Hours and minutes are zeroed but seconds are not, so the cutoff is today at 00:00 plus
        // the current seconds. Example: with the last notice yesterday at 23:00, a run at 08:00
        // today notifies and stores 08:00. A later run at 09:00 finds 08:00 after the cutoff and
        // stays quiet.
        calendarToday.set(Calendar.HOUR_OF_DAY, 0);
        calendarToday.set(Calendar.MINUTE, 0);
        //把上一次运行时间和今天的0点钟做比较，如果今天刚开始，大于上一次运行时间(lastRecomendTime)，那么就在系统通知栏提示推荐内容（还没有古诗时不提示）
        if ((calendar.before(calendarToday)||Game.debug) && recomendId != -1) {
            showNotification(recomendId);
            editor.putLong("lastRecomendTime", System.currentTimeMillis());
        }
        // All the puts above take effect only here, in one synchronous write.
        editor.commit();
		// The result is always null, so callers get no success flag.
		return null;
	}

    private void showNotification(long id){
        //取得系统通知管理器
        NotificationManager notify = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification=new Notification();
        notification.icon= R.drawable.ic_launcher;
        notification.tickerText = "文津经典诵读";
        notification.when = System.currentTimeMillis();
        Log.e("timexxx", String.valueOf(notification.when));
        //获得通知正文
        StringBuilder text=new StringBuilder();
        // Joins the row's strings without separators into the notification text. The id is
        // narrowed to int for this lookup, while the intent below carries the full long.
        String[] temp= SQLHelper.getInstance(context)
                .getRecommend((int)id);
        for (int i=0;i<temp.length;i++){
            text.append(temp[i]);
        }
        // The notice disappears when tapped, and the one-shot PendingIntent can be sent only once.
        notification.flags=Notification.FLAG_AUTO_CANCEL;
        Intent i = new Intent(context, PoemDetailActivity.class);
        i.putExtra("id",id);
        PendingIntent pendIntent=PendingIntent.getActivity(context,0,i,PendingIntent.FLAG_ONE_SHOT);
        notification.setLatestEventInfo(context,"文津经典诵读",text,pendIntent);
        //1实际中应该为不同的通知对应不同的ID值
        notify.notify(1,notification);
    }
}
