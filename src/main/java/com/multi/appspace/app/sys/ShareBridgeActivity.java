/*
 * Forwards content shared with ACTION_SEND to an app inside the space. onCreate asks IpcClient for
 * activities that accept ACTION_SEND for the incoming MIME type, stores them in resolveList, and
 * shows them through ShareAdapter. Tapping a row copies the original intent, aims it at that row's
 * component and starts it through ActivityManagerClient. Any other action, a failed query or an
 * empty result finishes without showing a list.
 */
package com.multi.appspace.app.sys;

import androidx.annotation.Nullable;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.multi.appspace.R;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.client.ipc.IpcClient;

import java.util.List;

public class ShareBridgeActivity extends AppCompatActivity {

    private ShareAdapter adapter;

    private List<ResolveInfo> resolveList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Clears any explicit component on the incoming intent, so the copy made on a tap carries
        // only the target set for it.
        intent.setComponent(null);
        if (Intent.ACTION_SEND.equals(action)) {
            try {
                // The query uses a bare ACTION_SEND intent plus the MIME type. A throw leaves
                // resolveList null, which the check below treats like an empty result.
                resolveList = IpcClient.get().queryIntentActivities(new Intent(Intent.ACTION_SEND), type, 0, 0);
            } catch (Throwable ignored) {
            }
        } else {
            finish();
            return;
        }
        if (resolveList == null || resolveList.size()==0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_list);
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter = new ShareAdapter());
        listView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // Rows follow resolveList order, so the position indexes it directly.
                ResolveInfo ri = adapter.getItem(position);
                // The copy keeps the original action, type, data and extras, so the shared content
                // reaches the chosen app.
                Intent newIntent = new Intent(intent);
                newIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                ActivityManagerClient.getInstance().startActivityFor(newIntent, 0);
            } catch (Throwable e) {
                // Any failure to start shows a toast, and the screen finishes either way.
                Toast.makeText(getApplicationContext(), R.string.shared_to_hyper_failed, Toast.LENGTH_SHORT).show();
            }
            finish();
        });
    }

    private class ShareAdapter extends BaseAdapter {

        @Override
        public ResolveInfo getItem(int position) {
            return resolveList.get(position);
        }

        @Override
        public int getCount() {
            return resolveList.size();
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; nothing here relies on item ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row brings its ViewHolder in its tag, so only new rows are inflated.
            if (convertView == null) {
                holder = new ViewHolder(asActivity(), parent);
                holder.rowView.setTag(holder);
                convertView = holder.rowView;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ResolveInfo ri = getItem(position);
            PackageManager pm = getPackageManager();
            // A label or icon that fails to load falls back to the unknown label or the platform's
            // default app icon.
            try {
                holder.nameView.setText(ri.loadLabel(pm));
            } catch (Throwable e) {
                holder.nameView.setText(R.string.package_state_unknown);
            }
            try {
                holder.iconView.setImageDrawable(ri.loadIcon(pm));
            } catch (Throwable e) {
                holder.iconView.setImageDrawable(getResources().getDrawable(android.R.drawable.sym_def_app_icon));
            }
            return convertView;
        }
    }

    /**
     * Gives the inner adapter the outer Activity, since this inside ShareAdapter refers to the
     * adapter.
     */
    private Activity asActivity() {
        return this;
    }

    static class ViewHolder {
        View rowView;
        ImageView iconView;
        TextView nameView;

        ViewHolder(Context context, ViewGroup parent) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_share, parent, false);
            iconView = rowView.findViewById(R.id.item_share_icon);
            nameView = rowView.findViewById(R.id.item_share_name);
        }


    }

}
