/*
 * Lets the user pick voice files or archives from a source chosen by the "type" extra and import
 * them. Worker threads build folder listings and pass them to the main-thread handler as message
 * 98, and imports report 99 for success or 100 for failure. For these three messages, the handler
 * closes the loading dialog and then updates the list or shows a toast. Clicking a folder lists
 * it, clicking a .zip or .rar extracts it into a new folder under the voice root, and clicking a
 * voice file copies it into baseFolder. Back moves up one level at a time until currentPath
 * reaches rootPath, then closes.
 */
package swin.com.iapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import swin.com.iapp.adapter.FileListAdapter2;
import swin.com.iapp.base.BaseActivity;
import swin.com.iapp.bean.FileInfoBean;
import swin.com.iapp.bean.FloderFileBean;
import swin.com.iapp.commonui.CommonDialog;
import swin.com.iapp.commonui.LoadingDialog;
import swin.com.iapp.util.FileUtils;
import swin.com.iapp.util.ToastUtils2;

public class ImportVoiceActivity extends BaseActivity {

    private RecyclerView recyclerView;
    /**
     * Shows the folder currently listed, or a fixed label in type 3.
     */
    private TextView pathText;

    private LoadingDialog loadingDialog;
    private FileListAdapter2 adapter;
    /**
     * rootPath is where Back stops and closes the screen; currentPath is the folder being shown,
     * changed by openPath, loadFolder and onCreate.
     */
    private String rootPath, currentPath;

    /**
     * baseFolder receives copied voice files; importType is the raw "type" extra and may be null.
     */
    private String baseFolder, importType;

    /**
     * Created on the main thread with the no-argument constructor, so it uses the main looper and
     * its callbacks may touch views and dialogs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 98) {
                // Message 98 carries the finished list in obj; 99 and 100 carry nothing.
                List<FloderFileBean> filesList = (List<FloderFileBean>) msg.obj;
                dismissLoading();
                adapter.setData(filesList);
            } else if (msg.what == 99) {
                dismissLoading();
                ToastUtils2.show("导入成功！");
            } else if (msg.what == 100) {
                dismissLoading();
                ToastUtils2.show("导入失败！");
            }
        }
    };

    private void initViews() {
        pathText = findViewById(R.id.tv_path);
        recyclerView = findViewById(R.id.recyclerview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Both extras are read back in onCreate under the same keys.
     */
    public static void start(Activity activity, String floderName, String type) {
        Intent intent = new Intent(activity, ImportVoiceActivity.class);
        intent.putExtra("floderName", floderName);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * Lists only files, never subfolders, sorted by FileInfoBean's own ordering, and marks each
     * entry as a file; used for type 5. The path label is set right away while the list is still
     * loading.
     */
    private void loadFolder(final String path) {
        showLoading("加载中...");
        currentPath = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<FloderFileBean> floderFileBeanList = new ArrayList<>();
                List<FileInfoBean> fileInfoBeanList = FileUtils.listFiles(path, "");
                Collections.sort(fileInfoBeanList);
                for (FileInfoBean fileInfoBean : fileInfoBeanList) {
                    FloderFileBean floderFileBean = new FloderFileBean();
                    floderFileBean.setFileName(fileInfoBean.getFileName());
                    floderFileBean.setFilePath(fileInfoBean.getFilePath());
                    floderFileBean.setFloder(false);
                    floderFileBeanList.add(floderFileBean);
                }
                Message message = Message.obtain();
                message.what = 98;
                message.obj = floderFileBeanList;
                handler.sendMessage(message);
            }
        }).start();
        pathText.setText(path);
    }

    /**
     * Folders are listed in the background, and other names are matched by extension. A .zip or
     * .rar asks for confirmation and then extracts, a file accepted by isVoiceFile asks and then
     * copies, and any other file does nothing.
     */
    private void openPath(final String name, final String path, boolean isFloder, final boolean isCommbine) {
        if (isFloder) {
            showLoading("加载中...");
            currentPath = path;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<FloderFileBean> floderFileBeanList = new ArrayList<>();
                    List<FloderFileBean> list1 = FileUtils.listFloderFiles(path);
                    // Entries from getType2ImportPath(false) are appended after those of path,
                    // without removing duplicates. Going back passes true only on the way back to
                    // type 2's root.
                    if (isCommbine) {
                        List<FloderFileBean> list2 = FileUtils.listFloderFiles(FileUtils.getType2ImportPath(false));
                        floderFileBeanList.addAll(list1);
                        floderFileBeanList.addAll(list2);

                        Message message = Message.obtain();
                        message.what = 98;
                        message.obj = floderFileBeanList;
                        handler.sendMessage(message);
                    } else {
                        Message message = Message.obtain();
                        message.what = 98;
                        message.obj = list1;
                        handler.sendMessage(message);
                    }
                }
            }).start();
            pathText.setText(path);
        } else {
            // 压缩文件
            if (name.endsWith(".zip") || name.endsWith(".rar")) {
                CommonDialog.getInstance().showDialog(context, name, "是否立即导入？", "取消", "确定", new CommonDialog.DialogListener() {
                    @Override
                    public void onPositive(DialogInterface dialogInterface) {
                        showLoading("导入中...");
                        // Example: "songs.zip" gives index 5 and folder name "songs", so the
                        // archive is extracted into the voice root's "songs" folder.
                        int index = name.lastIndexOf(".");
                        if (index > -1) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String zipFileName = name.substring(0, index);
                                    boolean result = FileUtils.extractArchive(path, FileUtils.getVoiceFolderRoot()  + "/" + zipFileName);
                                    if (result) {
                                        // Results go back through the handler because the dialog
                                        // and the toasts have to be handled on the main thread.
                                        handler.sendEmptyMessage(99);
                                    } else {
                                        handler.sendEmptyMessage(100);
                                    }
                                }
                            }).start();
                        } else {
                            ToastUtils2.show("导入失败！");
                        }
                    }

                    @Override
                    public void onNegative(DialogInterface dialogInterface) {

                    }
                });
            } else if (FileUtils.isVoiceFile(name)){
                CommonDialog.getInstance().showDialog(context, name, "是否立即导入？", "取消", "确定", new CommonDialog.DialogListener() {
                    @Override
                    public void onPositive(DialogInterface dialogInterface) {
                        showLoading("导入中...");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Keeps the original file name inside baseFolder.
                                boolean result = FileUtils.copyFile(path, baseFolder + "/" + name);
                                if (result) {
                                    handler.sendEmptyMessage(99);
                                } else {
                                    handler.sendEmptyMessage(100);
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onNegative(DialogInterface dialogInterface) {

                    }
                });
            }
        }
    }

    /**
     * Creates the dialog once and only replaces its message on later calls; the user can cancel
     * it, and errors from show() are printed instead of thrown.
     */
    private void showLoading(String tipText) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(true);
        }
        loadingDialog.setMessage(tipText);
        if (loadingDialog != null) {
            try {
                loadingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Item clicks always pass isCommbine false, so a merged listing comes only from onCreate or
     * from Back.
     */
    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new FileListAdapter2(context);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new FileListAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(final String name, final String path, boolean isFloder) {
                openPath(name, path, isFloder, false);
            }
        });
    }

    /**
     * For each directory from getWechatUserDirs, lists that user's voice2 folder under the first
     * root and, when hasWechatSecondRoot is true, under the second root too. The combined list is
     * sorted once, filtered by isVoiceFile, and shown as plain files.
     */
    private void loadWechatVoices() {
        showLoading("加载中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取用户id
                List<String> userList = FileUtils.getWechatUserDirs();
                List<FloderFileBean> allList = new ArrayList<>();
                List<FileInfoBean> allList2 = new ArrayList<>();
                for (int i = 0; i < userList.size(); i++) {
                    String userId = userList.get(i);
                    String path = FileUtils.getWechatVoiceRoot(false) + "/" +userId + "/voice2";
                    List<FileInfoBean> voiceList = FileUtils.listFiles(path, "");
                    allList2.addAll(voiceList);

                    if (FileUtils.hasWechatSecondRoot()) {
                        String path2 = FileUtils.getWechatVoiceRoot(true) + "/" +userId + "/voice2";
                        List<FileInfoBean> voiceList2 = FileUtils.listFiles(path2, "");
                        allList2.addAll(voiceList2);
                    }
                }
                Collections.sort(allList2);
                for (FileInfoBean fileInfoBean : allList2) {
                    String fileName = fileInfoBean.getFileName();
                    if (FileUtils.isVoiceFile(fileName)) {
                        FloderFileBean floderFileBean = new FloderFileBean();
                        floderFileBean.setFileName(fileName);
                        floderFileBean.setFilePath(fileInfoBean.getFilePath());
                        floderFileBean.setFloder(false);
                        allList.add(floderFileBean);
                    }
                }

                Message message = Message.obtain();
                message.what = 98;
                message.obj = allList;
                handler.sendMessage(message);
            }
        }).start();
        // Every entry is a file, so currentPath stays at rootPath, and Back closes the screen.
        pathText.setText("微信收发所有语音");
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Drops results already queued from earlier loads before a new listing is requested.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        dismissLoading();
        // Reaching the root, including type 3's fixed marker, closes the screen.
        if (TextUtils.equals(currentPath, rootPath)) {
            finish();
        } else {
            try {
                // Goes up one level: "/a/b/c" becomes "/a/b". A path with no "/" throws here, and
                // the screen closes instead. Type 2's root merges two folders, so going up to
                // either of them goes back to the merged root.
                String path = currentPath.substring(0, currentPath.lastIndexOf("/"));
                boolean merged = TextUtils.equals(importType, "2") && (TextUtils.equals(path, rootPath)
                        || TextUtils.equals(path, FileUtils.getType2ImportPath(false)));
                openPath("", merged ? rootPath : path, true, merged);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importvoice);

        String floderName = getIntent().getStringExtra("floderName");
        importType = getIntent().getStringExtra("type");
        // Views and the adapter are set up before any listing starts, since results update
        // pathText and the adapter.
        initViews();
        initRecyclerView();
        // An empty or missing folder name sends copies to the default voice path; otherwise they
        // go to that folder under the voice root.
        if (TextUtils.isEmpty(floderName)) {
            baseFolder = FileUtils.getDefaultVoicePath();
        } else {
            baseFolder = FileUtils.getVoiceFolderRoot() + "/" + floderName;
        }

        // Each type picks its root and first listing: 2 merges two folders, 3 gathers voice2 files
        // per user, 4 and 6 list a folder, 5 lists files only, and any other value, null included,
        // uses the default path and shows a tip dialog.
        if (TextUtils.equals(importType, "2")) {
            rootPath = FileUtils.getType2ImportPath(true);
            currentPath = rootPath;
            openPath("", rootPath, true, true);
        } else if (TextUtils.equals(importType, "3")) {
            // A marker, not a real path; it only has to equal currentPath so that Back closes the
            // screen.
            rootPath = "wechat_filepath";
            currentPath = rootPath;
            loadWechatVoices();
        } else if (TextUtils.equals(importType, "4")) {
            rootPath = FileUtils.getType4ImportPath();
            currentPath = rootPath;
            openPath("", rootPath, true, false);
        } else if (TextUtils.equals(importType, "5")) {
            rootPath = FileUtils.getType5ImportPath();
            currentPath = rootPath;
            loadFolder(rootPath);
        } else if (TextUtils.equals(importType, "6")) {
            rootPath = FileUtils.getType6ImportPath();
            currentPath = rootPath;
            openPath("", rootPath, true, false);
        } else {
            rootPath = FileUtils.getDefaultImportPath();
            currentPath = rootPath;
            openPath("", rootPath, true, false);
            CommonDialog.getInstance().showDialog(context, "提示", getResources().getString(R.string.import_voice_tip), "", "我知道了", new CommonDialog.DialogListener() {
                @Override
                public void onPositive(DialogInterface dialogInterface) {

                }

                @Override
                public void onNegative(DialogInterface dialogInterface) {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed before super, so no queued result reaches the adapter or
        // the dialog after teardown.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        dismissLoading();
        super.onDestroy();
    }
}
