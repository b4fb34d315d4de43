/*
 * Settings screen in which a GridView lists entries from the string array set_text. Each entry's
 * first character chooses between a plain text cell and an on/off toggle cell, and its remaining
 * characters are shown one per line. Taps are dispatched by grid position: 0 to 2 open the help,
 * version and about screens, 3 deletes the cached audio directory, 4 and 5 flip toggles and store
 * them, and 6 clears the application's user. Toggle states live in the default SharedPreferences
 * through the nested System class, which also broadcasts each change to this package. Positions 4
 * and 5 map onto the Toggle array by subtracting 4, so the order of set_text and Toggle must
 * agree.
 */
package com.taltarix.wenjin.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarix.wenjin.BaseActivity;
import com.taltarix.wenjin.R;
import com.taltarix.wenjin.WenJinApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *
 *设置类
 */
public class SettingActivity extends BaseActivity {

    private GridView grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
        grid= (GridView) this.findViewById(R.id.grid);
        // Reads the textSize of the platform's large text appearance. Its pixel size becomes the
        // column width, with 30 px as the fallback, and the TypedArray is recycled once read.
        TypedArray ta = obtainStyledAttributes(android.R.style.TextAppearance_Large,new int[]{android.R.attr.textSize});
        grid.setAdapter(new SetAdapter());
        grid.setColumnWidth(ta.getDimensionPixelSize(0, 30));
        ta.recycle();
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of entries in set_text.
                switch (position){
                    case 0:
                        showHelp();
                        break;
                    case 1:
                        startActivity(new Intent(SettingActivity.this, VersionActivity.class));
                        break;
                    case 2:
                        showAboutUs();
                        break;
                    case 3:
                        String path;
                        // Uses the external storage root when it is mounted and the app's cache
                        // directory otherwise. Either way the path ends in the package name
                        // followed by /audio/.
                        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                            path = Environment.getExternalStorageDirectory()
                                    .getAbsolutePath()+"/"+getPackageName()+"/audio/";
                        }else {
                            path = getCacheDir().getAbsolutePath()+ "/" + getPackageName()+"/audio/";
                        }

                        File file=new File(path);

                        // An existing directory is removed recursively by delete. A missing one
                        // only produces a toast.
                        if (file.exists()){
                            delete(file);
                            Toast.makeText(SettingActivity.this,"清除缓存完成",Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(SettingActivity.this,"没有缓存文件",Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case 4:
                        // For positions 4 and 5 the clicked cell is the TitleToggleLayout made by
                        // SetAdapter. toggle() flips it without calling its listener, so the new
                        // state is written to preferences here.
                        TitleToggleLayout toggle = (TitleToggleLayout) view;
                        toggle.toggle();
                        System.putBoolean(getBaseContext(), System.SET_REMIND, toggle.isOnChecked());
                        break;
                    case 5:
                        toggle=(TitleToggleLayout) view;
                        toggle.toggle();
                        System.putBoolean(getBaseContext(), System.SET_MUSIC, toggle.isOnChecked());
                        break;
                    case 6:
                        ((WenJinApplication)getApplication()).setUser(null);
                        showToast("成功退出！");
				default:
                    break;
                }
            }
        });
	}
	/**
	 * Preference keys for the toggle cells, indexed by grid position minus 4. loadDefault also
	 * seeds them.
	 */
	private static String[] Toggle=new String[]{
	       System.SET_REMIND,System.SET_MUSIC,
	};
	
    private void showHelp(){
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }
    
    private void showAboutUs(){
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

	public void onHomeClicked(View v) {
		finish();
	}
	/**
	 * Connects a toggle's own On and Off button clicks to the preference key given at
	 * construction.
	 */
	private class CheckListener implements TitleToggleLayout.OnCheckStateChagedListener {
		String key;

		public CheckListener(String key) {
			super();
			this.key = key;
		}

		@Override
		public void onCheckStateChanged(boolean checkOn) {
			System.putBoolean(getBaseContext(), this.key, checkOn);

		}

	}

	private class SetAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;
		List<String> data;
        {
            layoutInflater = getLayoutInflater();
            data = new ArrayList<String>();
            String[] text=getResources().getStringArray(R.array.set_text);
            for(int i=0;i<text.length;i++){
                data.add(text[i]);
            }
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int position) {

            return data.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = getItem(position);
            // the first character marks the item type, "0" is plain text
            String d=item.substring(1);
            // Drops the type marker and stacks the rest vertically, so "1ab" is shown as "a\nb\n".
            d=getOrderString(d);
            // A recycled cell is reused only for its own item, since the cells differ in type.
            if (convertView == null || !item.equals(convertView.getTag())) {

                if (item.startsWith("0")) {
                	
                    TextView text = (TextView) layoutInflater.inflate(
                            R.layout.item_set_text, parent, false);
                    text.setText(d);
                    convertView = text;
                } else {
                	TitleToggleLayout title = new TitleToggleLayout(getBaseContext());
                    title.setTitle(d);
                    // Read with a default of false, so a key that loadDefault has not seeded shows
                    // as off.
                    if(System.getBoolean(getBaseContext(), Toggle[position-4],false))
                    	title.turnOn();
                    else
                    	title.turnOff();
                    title.setOnCheckStateChangedListener(new CheckListener(
                            Toggle[position-4]));
                    convertView= title;
                }
                // Tagging the cell with its full item string lets the check above recognise it
                // when it is recycled.
                convertView.setTag(item);
            }
            return convertView;
        }

    }
	/**
	 * Appends a newline after every character, e.g. "abc" becomes "a\nb\nc\n", so a TextView shows
	 * it as one column. An empty string gives an empty result.
	 */
	public String getOrderString(String str) {
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<str.length();i++){

			char ch=str.charAt(i);
			sb.append(ch).append("\n");
			
		}
		return sb.toString();
	}
    /**
     * Static helpers over the default SharedPreferences. Inside SettingActivity the name System
     * refers to this class, not to java.lang.System.
     */
    public static class System {
        public static final String SET_REMIND = "set_remind";
        public static final String SET_MUSIC = "set_music";
        public static final String SET_SOUND_EFFECT = "set_sound_effect";

        /**
         * Seeds every Toggle key to true only once, and the "first" marker records that seeding
         * happened so that later calls keep the user's choices.
         */
        public static void loadDefault(Context con) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(con);
            if (!sp.contains("first")) {
                SharedPreferences.Editor edi = sp.edit();
                for (int i = 0; i < Toggle.length; i++)
                    edi.putBoolean(Toggle[i], true);
                edi.putBoolean("first", true);
                edi.commit();
            }
        }

        public static boolean getBoolean(Context con, String key,
                                         boolean defValue) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(con);
            return sp.getBoolean(key, defValue);
        }

        /**
         * Commits synchronously, then broadcasts action com.taltarix.wenjin.receive with data
         * intent:set#key and type intent/key. setPackage limits delivery to receivers in this app.
         */
        public static void putBoolean(Context con, String key, boolean value) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(con);
            sp.edit().putBoolean(key, value).commit();
            Intent intent = new Intent("com.taltarix.wenjin.receive");
            intent.setDataAndType(Uri.fromParts("intent", "set", key), "intent/key");
            intent.setPackage(con.getPackageName());
            con.sendBroadcast(intent);
        }

    }
    /**
     * Deletes depth first because File.delete fails on a non-empty directory. A null result from
     * listFiles is treated like an empty directory, and the boolean results of delete are ignored.
     */
    public static void delete(File file){
        if(file.isFile()){
            file.delete();
        }else if(file.isDirectory()){
            File[]childFiles=file.listFiles();
            if(childFiles==null||childFiles.length==0){
                file.delete();
            }else{
                for(int i=0;i<childFiles.length;i++){
                    delete(childFiles[i]) ;

                }
                file.delete();

            }

        }

    }

}
