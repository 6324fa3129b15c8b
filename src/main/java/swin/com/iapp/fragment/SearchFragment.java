/*
 * Runs a keyword search against one of two server endpoints and lists the results, choosing the
 * page from the PAGE_KEY argument that newInstance stores. search builds a map of device ids,
 * version, keyword and time, encrypts its JSON with CryptoUtils and sends it as the single "key"
 * parameter. The reply is parsed into a list of VoiceFloderBean on page 0 or of VoiceShareHallBean
 * otherwise. showResults copies that list into results, which the inner adapter reads for row
 * type, layout and binding. search needs onCreateView to have run first, because showResults
 * writes the empty text view.
 */
package swin.com.iapp.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import swin.com.iapp.AppConfig;
import swin.com.iapp.R;
import swin.com.iapp.bean.BaseResultEntity;
import swin.com.iapp.bean.VoiceFloderBean;
import swin.com.iapp.bean.VoiceShareHallBean;
import swin.com.iapp.callback.ResultCallback;
import swin.com.iapp.util.CryptoUtils;
import swin.com.iapp.util.JsonUtils;
import swin.com.iapp.util.PrefsUtils;
import swin.com.iapp.util.ToastUtils2;

/**
 * One page of the search screen: page 0 searches voice packs, page 1 the share hall.
 */
public class SearchFragment extends Fragment {

    /**
     * SearchPagerAdapter also reads this key to put restored pages back into their own slot.
     */
    public static final String PAGE_KEY = "page";

    /**
     * Holds either bean type; the adapter tells the two apart with instanceof.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Created together with the fragment, so the same adapter is reattached to each new list that
     * onCreateView inflates.
     */
    private final ResultAdapter adapter = new ResultAdapter();
    private TextView emptyText;

    public static SearchFragment newInstance(int page) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_KEY, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        RecyclerView list = view.findViewById(R.id.rv_result);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        emptyText = view.findViewById(R.id.tv_empty);
        return view;
    }

    public void search(String keyword) {
        // A HashMap, so the field order inside the encrypted JSON is not fixed.
        Map<String, Object> map = new HashMap<>();
        // Both ids default to "" when they were never stored, since a String default makes
        // PrefsUtils use getString.
        map.put("deviceId", PrefsUtils.get(getContext(), "user_deviceid", ""));
        map.put("macId", PrefsUtils.get(getContext(), "user_macid", ""));
        map.put("versionCode", AppConfig.versionCode);
        map.put("keyword", keyword);
        // The time in milliseconds at the moment of the call, so two searches for the same keyword
        // encrypt to different text.
        map.put("timeStamp", System.currentTimeMillis());
        HttpParams params = new HttpParams();
        // CryptoUtils.encrypt gives null when the cipher fails, and that null is what gets put
        // here.
        params.put("key", CryptoUtils.encrypt(AppConfig.cryptoKey, JsonUtils.toJson(map)));
        // Page 0 uses the voice pack endpoint and every other page uses the share-hall one; a
        // fragment created without newInstance has no arguments and fails here.
        if (getArguments().getInt(PAGE_KEY) == 0) {
            // The fragment is the request's tag, the handle OkGo uses to find or cancel requests
            // by owner. The anonymous ResultCallback subclass fixes the reply type that
            // convertResponse reads by reflection.
            OkGo.<BaseResultEntity<List<VoiceFloderBean>>>post("https://www.voicechanger.example/voice/v2/search")
                    .tag(this)
                    .params(params)
                    .execute(new ResultCallback<BaseResultEntity<List<VoiceFloderBean>>>(getActivity()) {
                        @Override
                        public void onSuccess(Response<BaseResultEntity<List<VoiceFloderBean>>> response) {
                            // The result code is not consulted, and showResults treats null data
                            // the same as an empty list.
                            showResults(response.body().getData(), keyword);
                        }

                        @Override
                        public void onError(Response<BaseResultEntity<List<VoiceFloderBean>>> response) {
                            // On failure only a toast appears, and the list keeps showing the
                            // previous results.
                            ToastUtils2.show("网络请求失败！");
                        }
                    });
        } else {
            OkGo.<BaseResultEntity<List<VoiceShareHallBean>>>post("https://www.voicechanger.example/share/v2/search")
                    .tag(this)
                    .params(params)
                    .execute(new ResultCallback<BaseResultEntity<List<VoiceShareHallBean>>>(getActivity()) {
                        @Override
                        public void onSuccess(Response<BaseResultEntity<List<VoiceShareHallBean>>> response) {
                            showResults(response.body().getData(), keyword);
                        }

                        @Override
                        public void onError(Response<BaseResultEntity<List<VoiceShareHallBean>>> response) {
                            ToastUtils2.show("网络请求失败！");
                        }
                    });
        }
    }

    private void showResults(List<?> data, String keyword) {
        // A reply can arrive after the view has been destroyed, and its results are then dropped
        // instead of being written into views that are no longer shown.
        if (getView() == null) {
            return;
        }
        results.clear();
        if (data != null) {
            results.addAll(data);
        }
        // The whole list is refreshed, because the new results are unrelated to the old ones.
        adapter.notifyDataSetChanged();
        // The message names the searched keyword, so a search for "cat" shows cat between the
        // quotes; it becomes visible only when the list is empty.
        emptyText.setText("没有找到与“" + keyword + "”相关的内容");
        emptyText.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Share-hall beans get type 1 and everything else gets 0, and onCreateViewHolder picks
            // the row layout from this number.
            return results.get(position) instanceof VoiceShareHallBean ? 1 : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.item_search_share : R.layout.item_search_voice;
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; views are
            // not cached and are looked up again on every bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            View row = holder.itemView;
            Object item = results.get(position);
            // Both row layouts must contain tv_name and tv_download, and share rows also need
            // tv_nick and iv_avatar.
            TextView name = row.findViewById(R.id.tv_name);
            TextView downloads = row.findViewById(R.id.tv_download);
            if (item instanceof VoiceShareHallBean) {
                VoiceShareHallBean share = (VoiceShareHallBean) item;
                name.setText(share.getName());
                downloads.setText(share.getDownloadTimes() + "次下载");
                ((TextView) row.findViewById(R.id.tv_nick)).setText(share.getNickName());
                // The load is bound to the row view, and a recycled row's earlier request is
                // replaced when a new into targets the same ImageView.
                Glide.with(row).load(share.getQqAvatar()).into((ImageView) row.findViewById(R.id.iv_avatar));
            } else {
                // Any item that is not a share-hall bean is cast to VoiceFloderBean, which matches
                // view type 0.
                VoiceFloderBean voice = (VoiceFloderBean) item;
                name.setText(voice.getName());
                downloads.setText(voice.getDownloadTimes() + "次下载");
            }
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }
}
