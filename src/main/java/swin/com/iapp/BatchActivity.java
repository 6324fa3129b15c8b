/*
 * Lets the user multi-select files in one recording group folder and then delete them or move them
 * into another group folder. onCreate reads the group name from the intent, creates the adapter,
 * lists that folder through loadFiles (which also sets currentPath), and collects the move targets
 * with loadGroups. The menu actions open dialogs that work on the adapter's selected names,
 * resolved against currentPath. After each action the selection is cleared and the list is
 * reloaded, as is also done on swipe-to-refresh.
 */
package swin.com.iapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import swin.com.iapp.adapter.FileListAdapter;
import swin.com.iapp.base.BaseActivity;
import swin.com.iapp.bean.FloderFileBean;
import swin.com.iapp.commonui.CommonDialog;
import swin.com.iapp.util.FileUtils;
import swin.com.iapp.util.ToastUtils2;

/**
 * 通过此类界面对已完成文件及其所在的已完成录音分组文件夹进行批量删除、批量移动到其它分组文件夹
 */
public class BatchActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The extra key is spelled "floderName" and must match what onCreate reads; a null or empty
     * name means the default group.
     */
    public static void start(Activity context, String floderName) {
        Intent intent = new Intent(context, BatchActivity.class);
        intent.putExtra("floderName", floderName);
        context.startActivity(intent);
    }

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private String folderName;//我们进入界面的时候，我们点击的是哪个分组的历史记录
    /**
     * Move targets shown in the move dialog. They are filled once in onCreate, so groups created
     * later do not appear until the screen is reopened.
     */
    private List<String> groupNames = new ArrayList<>();
    private FileListAdapter adapter;
    /**
     * Directory of the listed files, set by loadFiles and used as the source directory for both
     * delete and move.
     */
    private String currentPath;

    private void initViews() {
        refreshLayout = this.findViewById(R.id.swiperefreshlayout);
        recyclerView = this.findViewById(R.id.recyclerview);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.blue, R.color.red, R.color.black);


        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * An empty or null name maps to the default group directory, otherwise to a subfolder of the
     * group root: "Group1" gives root + "/Group1". The sort is plain String order, so it is
     * case-sensitive ("B" before "a"), and setData replaces the whole list.
     */
    private void loadFiles(String folderName) {
        if (TextUtils.isEmpty(folderName)) {
            currentPath = FileUtils.getDefaultGroupDir();
        } else {
            currentPath = FileUtils.getGroupRootDir() + "/" + folderName;
        }
        List<String> names = FileUtils.listFileNames(currentPath, "");
        Collections.sort(names);//排下顺序
        adapter.setData(names);
    }

    /**
     * Appends every folder under the group root, so calling this twice would duplicate entries.
     * Inside a named group, the default label is put first and the current group is removed so it
     * is not offered as a target; in the default group the list stays as listed.
     */
    private void loadGroups() {
        List<FloderFileBean> floderFileBeans = FileUtils.listFolders(FileUtils.getGroupRootDir());
        for (int i = 0; i < floderFileBeans.size(); i++) {
            groupNames.add(floderFileBeans.get(i).getFileName());
        }
        if (!TextUtils.isEmpty(folderName)) {
            groupNames.add(0, "默认分组");
            groupNames.remove(folderName);
        }
    }

    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new FileListAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    private void showMoveDialog() {
        // Captured before the dialog opens; the click handler moves exactly these names even if
        // the list changes meanwhile.
        final List<String> selected = adapter.getSelectedItems();
        if (!selected.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("移动所选的" + selected.size() + "项至：");
            builder.setCancelable(true);
            final String[] names = groupNames.toArray(new String[groupNames.size()]);//取得所有的已完成分组文件名

            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //首先选择了哪个是必要的，然后看点击了哪个
                    String targetPath;//移动到哪个文件夹
                    String groupFolder = "";//移动到默认分组文件夹或者“/分组x”
                    // Choosing the default label gives default dir + "/" + name; choosing "Group2"
                    // gives root + "/Group2/" + name.
                    if (TextUtils.equals("默认分组", names[which])) {
                        //如果我们点击的是默认分组
                        groupFolder = "";
                        targetPath = FileUtils.getDefaultGroupDir();
                    } else {
                        //如果我们点击的是其它组
                        groupFolder = "/" + names[which];
                        targetPath = FileUtils.getGroupRootDir();
                    }

                    /**
                     *  这里写移动每个选择的文件到新目录
                     */
                    for (int i = 0; i < selected.size(); i++) {
                        final String name = selected.get(i);
                        // The result of moveFile is not checked, so the toast reports completion
                        // even if a file failed to move.
                        FileUtils.moveFile(currentPath + "/" + name, targetPath + groupFolder + "/" + name);
                    }
                    // Clearing before the reload keeps selected names from pointing at files that
                    // are no longer in this folder.
                    adapter.clearSelection();//首先清空了选择
                    loadFiles(folderName);//重新载入列表
                    ToastUtils2.show("移动完成！");
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showDeleteDialog() {
        final List<String> selected = adapter.getSelectedItems();
        if (!selected.isEmpty()) {
            CommonDialog.getInstance().showDialog(context, "提示", "是否立即删除以下" + selected.size() + "项？（不可恢复，谨慎操作）", "取消", "确定", new CommonDialog.DialogListener() {
                @Override
                public void onPositive(DialogInterface dialog) {
                    for (int i = 0; i < selected.size(); i++) {
                        final String name = selected.get(i);
                        File file = new File(currentPath + "/" + name);
                        // Files already gone are skipped; the result of delete() is ignored, so
                        // failures still end in the "deleted" toast.
                        if (FileUtils.fileExists(file)) {
                            file.delete();
                        }
                    }
                    adapter.clearSelection();
                    loadFiles(folderName);
                    ToastUtils2.show("已删除");
                }

                @Override
                public void onNegative(DialogInterface dialog) {

                }
            });
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch);
        // Must be read before loadFiles and loadGroups, which both depend on it.
        folderName = getIntent().getStringExtra("floderName");
        initViews();
        // The adapter has to exist before loadFiles calls setData on it.
        initRecyclerView();
        loadFiles(folderName);
        loadGroups();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_delete:
                showDeleteDialog();
                break;
            case R.id.action_move:
                showMoveDialog();
                break;
        }
        // Returns true for every item, including ones not handled here; back navigation goes
        // through the toolbar listener instead.
        return true;
    }

    @Override
    public void onRefresh() {
        loadFiles(folderName);
        // loadFiles runs synchronously, so the spinner can be stopped right after it returns.
        refreshLayout.setRefreshing(false);
    }
}
