/*
 * Shows a fixed catalogue of pendants in a three-column vertical grid. onCreate inflates the
 * layout, sets up the toolbar, attaches a PendantAdapter through a FullyGridLayoutManager and then
 * hands it a hard-coded list. That order matters: loadPendants calls setData on the adapter that
 * setupList creates, so swapping the two would dereference a null adapter. Nothing is read from
 * storage or the network.
 */
package swin.com.iapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import swin.com.iapp.adapter.FullyGridLayoutManager;
import swin.com.iapp.adapter.PendantAdapter;
import swin.com.iapp.base.BaseActivity;
import swin.com.iapp.bean.PendantBean;

/**
 * @Description: 选择挂饰
 */

public class SelectPendantActivity extends BaseActivity {

    private RecyclerView pendantList;
    /**
     * Assigned in setupList; loadPendants depends on it being non-null.
     */
    private PendantAdapter pendantAdapter;

    private void initViews() {
        pendantList = findViewById(R.id.recyclerview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 返回
                finish();
            }
        });
    }

    /**
     * Takes an Activity rather than any Context and passes no extras.
     */
    public static void start(Activity activity) {
        Intent starter = new Intent(activity, SelectPendantActivity.class);
        activity.startActivity(starter);
    }

    private void setupList() {
        // Three spans, vertical orientation, not reversed; items fill left to right, then top to
        // bottom.
        FullyGridLayoutManager layoutManager = new FullyGridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false);
        pendantList.setLayoutManager(layoutManager);
        pendantAdapter = new PendantAdapter(context);
        pendantList.setAdapter(pendantAdapter);
    }

    /**
     * Each entry holds a drawable, a one-letter code and a display name, and list order is grid
     * order: 26 entries at 3 per row fill 8 full rows plus a ninth row of 2. The first entry is
     * the cancel option and shares the code "a" with the second, so code alone does not tell them
     * apart.
     */
    private void loadPendants() {
        List<PendantBean> list = new ArrayList<>();
        list.add(new PendantBean(R.drawable.ic_cancel_3, "a","取消挂件"));
        list.add(new PendantBean(R.drawable.a_1, "a","信息提醒"));
        list.add(new PendantBean(R.drawable.b_1, "b","光之清泉"));
        list.add(new PendantBean(R.drawable.c_1, "c","兔女郎"));
        list.add(new PendantBean(R.drawable.d_1, "d","关闭"));
        list.add(new PendantBean(R.drawable.e_1, "e","冰灵"));
        list.add(new PendantBean(R.drawable.f_1, "f","加载中"));
        list.add(new PendantBean(R.drawable.g_1, "g","天使守护"));
        list.add(new PendantBean(R.drawable.h_1, "h","天使翅膀"));
        list.add(new PendantBean(R.drawable.i_1, "i","小兔子"));
        list.add(new PendantBean(R.drawable.j_4, "j","手机震动"));
        list.add(new PendantBean(R.drawable.k_14, "k","极地冰封"));
        list.add(new PendantBean(R.drawable.l_4, "l","极寒之光"));
        list.add(new PendantBean(R.drawable.m_1, "m","樱之恋"));
        list.add(new PendantBean(R.drawable.n_1, "n","裂刃"));
        list.add(new PendantBean(R.drawable.o_1, "o","烟花"));
        list.add(new PendantBean(R.drawable.p_1, "p","甜蜜的吻"));
        list.add(new PendantBean(R.drawable.q_1, "q","电光雷霆"));
        list.add(new PendantBean(R.drawable.r_6, "r","碟仙梦"));
        list.add(new PendantBean(R.drawable.s_1, "s","红莲之舞"));
        list.add(new PendantBean(R.drawable.t_10, "t","莲花落"));
        list.add(new PendantBean(R.drawable.u_1, "u","金甲地裂"));
        list.add(new PendantBean(R.drawable.v_2, "v","霓虹圈圈"));
        list.add(new PendantBean(R.drawable.w_6, "w","七彩糖果"));
        list.add(new PendantBean(R.drawable.x_11, "x","御龙"));
        list.add(new PendantBean(R.drawable.y_10, "y","聚气诀"));
        // The whole list is handed over in one call after the adapter is attached.
        pendantAdapter.setData(list);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectpendant);
        initViews();
        setupList();
        loadPendants();
    }


}
