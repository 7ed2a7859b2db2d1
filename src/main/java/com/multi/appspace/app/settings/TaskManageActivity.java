/*
 * Lists the guest-app processes known to the space runtime and lets the user kill one. loadTasks
 * filters the system's running-process list down to pids the ActivityManagerClient recognises,
 * skips any process that carries the host package, and turns the rest into TaskInfo rows.
 * refreshAdapter copies them into the tasks list that TaskAdapter reads. Pressing a row's button
 * kills that process through the client, then reloads the list after 300 ms.
 */
package com.multi.appspace.app.settings;

import androidx.annotation.Nullable;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.multi.appspace.R;
import com.multi.appspace.app.abs.ui.BaseActivity;
import com.multi.appspace.app.glide.PackageIconLoader;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.os.OsUtils;
import com.multi.appspace.runtime.remote.InstalledPackage;

import java.util.ArrayList;
import java.util.List;

public class TaskManageActivity extends BaseActivity {

    private ListView listView;
    /**
     * Read by TaskAdapter on the main thread. It is changed only in refreshAdapter, in place, so
     * the adapter always reads this same list instance.
     */
    private List<TaskInfo> tasks = new ArrayList<>();
    private TaskAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        listView = (ListView) findViewById(R.id.list);
        adapter = new TaskAdapter();
        listView.setAdapter(adapter);
        // The list starts empty and fills once the first deferred load finishes.
        reloadTasks();
    }

    private void reloadTasks() {
        // loadTasks runs through defer() and builds a new list; done puts it into tasks and notifies
        // the adapter on the main thread, where the list view reads tasks.
        defer()
                .when(this::loadTasks)
                .done(this::refreshAdapter);
    }

    private void refreshAdapter(List<TaskInfo> newRunnings) {
        // A null list, from an early return of loadTasks, keeps the previous contents.
        if (newRunnings != null) {
            tasks.clear();
            tasks.addAll(newRunnings);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the tasks from the current process list. If ActivityManager or the process list is
     * null, it returns null and the old list stays shown.
     */
    private List<TaskInfo> loadTasks() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }

        List<TaskInfo> newRunnings = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }

        List<ActivityManager.RunningAppProcessInfo> runningProcesses = new ArrayList<>();
        String hostPkg = SpaceRuntime.get().getHostPackageName();
        // Only pids for which isAppPid2 is true are kept. Their processName, pkgList and uid are
        // rewritten with the runtime's own view of that pid.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (ActivityManagerClient.getInstance().isAppPid2(process.pid)) {
                List<String> pkgList = ActivityManagerClient.getInstance().getProcessPkgList2(process.pid);
                // A process whose package list includes the host package is the host itself, so it
                // is never listed.
                if (pkgList.contains(hostPkg)) {
                    continue;
                }
                String name = ActivityManagerClient.getInstance().getAppProcessName2(process.pid);
                // Without a runtime name, the name reported by the system is kept.
                if (name != null) {
                    process.processName = name;
                }
                process.pkgList = pkgList.toArray(new String[pkgList.size()]);
                process.uid = OsUtils.getAppId(ActivityManagerClient.getInstance().getUidByPid2(process.pid));
                runningProcesses.add(process);
            }
        }

        for (ActivityManager.RunningAppProcessInfo element : runningProcesses) {
            TaskInfo item = new TaskInfo();
            item.label = element.processName;
            item.pid = element.pid;
            item.uid = element.uid;

            String[] pkgList = element.pkgList;
            if (pkgList != null) {
                // Each matching installed package overwrites both icon fields, so with several
                // packages the last one found decides the icon. With [a, b] both installed, b's
                // name and apk path are used.
                for (String pkg : pkgList) {
                    InstalledPackage installedPackage = SpaceRuntime.get().getInstalledPackage(pkg, 0);
                    if (installedPackage != null) {
                        item.iconInSpace = installedPackage.packageName;
                        item.iconOnHost = installedPackage.apkPath;
                    }
                }
            }
            newRunnings.add(item);
        }
        return newRunnings;
    }

    /**
     * Inflates the row against root with attachToRoot false, so ListView can attach and recycle it
     * itself.
     */
    static class TaskViewHolder {
        View itemView;
        ImageView iconView;
        TextView nameView;
        Button actionButton;

        TaskViewHolder(Context context, ViewGroup root) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_task_manage, root, false);
            iconView = (ImageView) itemView.findViewById(R.id.item_app_icon);
            nameView = (TextView) itemView.findViewById(R.id.item_app_name);
            actionButton = (Button) itemView.findViewById(R.id.item_app_button);
        }
    }

    static class TaskInfo {
        Drawable icon;
        CharSequence label;
        public String iconInSpace;
        public String iconOnHost;
        int uid;
        int pid;
    }

    class TaskAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaskViewHolder holder;
            View view;
            // A recycled row brings its holder through the view tag, which avoids repeating the
            // findViewById calls.
            if (convertView == null) {
                holder = new TaskViewHolder(TaskManageActivity.this, parent);
                view = holder.itemView;
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (TaskViewHolder) view.getTag();
            }
            TaskInfo info = getItem(position);
            holder.actionButton.setText(R.string.task_manage_uninstall);
            holder.nameView.setText(info.label);
            holder.iconView.setImageDrawable(info.icon);
            // label holds the process name. An icon is loaded by package name only when that name
            // is itself an installed package; otherwise it comes from the host apk path. A process
            // named "pkg:remote" takes the file-path branch.
            if (SpaceRuntime.get().isInstalled(info.label.toString())) {
                PackageIconLoader.loadIconByPackageName(getContext(), info.iconInSpace, holder.iconView, android.R.drawable.sym_def_app_icon);
            } else {
                PackageIconLoader.loadIconByFilePath(getContext(), info.iconOnHost, holder.iconView, android.R.drawable.sym_def_app_icon);
            }
            // Rows are recycled, so the listener is set on every bind to capture this row's info
            // and holder.
            holder.actionButton.setOnClickListener((v -> onUninstallClick(info, holder, v)));
            return view;
        }

        private void onUninstallClick(TaskInfo info, TaskViewHolder holder, View v) {
            // Kills by process name and the app id stored in uid. The reload waits 300 ms so the
            // kill can take effect before the process list is read again.
            ActivityManagerClient.getInstance().killApplicationProcess2(info.label.toString(), info.uid);
            holder.actionButton.postDelayed(() -> reloadTasksOf(TaskManageActivity.this), 300L);
        }

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public TaskInfo getItem(int position) {
            return tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    /**
     * The delayed reload goes through this helper with the outer activity, which the Runnable
     * posted to the button captures.
     */
    private static void reloadTasksOf(TaskManageActivity checkProcessActivity) {
        checkProcessActivity.reloadTasks();
    }
}
