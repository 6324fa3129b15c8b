/*
 * Shows each banner item by loading its image URL into the given ImageView with Glide, then
 * attaching a click listener that routes by the item's type string. The codes "1", "2", "3" and
 * "0" each open a fixed screen. A type beginning with "http" is itself opened as a web page. Any
 * other type, or an empty one, makes the click do nothing.
 */
package swin.com.iapp.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.loader.ImageLoader;

import swin.com.iapp.BindMobileActivity;
import swin.com.iapp.InviteActivity;
import swin.com.iapp.OpenVipActivity;
import swin.com.iapp.WebViewActivity;
import swin.com.iapp.bean.BannerBean;

public class GlideImageLoader extends ImageLoader {

    @Override
    public void displayImage(final Context context, Object path, ImageView imageView) {
        // The path argument must be a BannerBean; any other object makes this cast throw
        // ClassCastException.
        final BannerBean bannerBean = (BannerBean) path;

        Glide.with(context).load(bannerBean.getImageUrl()).into(imageView);
        // Each call replaces the listener the reused view carried, so a click acts on the bean
        // bound last.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.equals("1", bannerBean.getType())) {//使用教程
                    WebViewActivity.start(context, "https://www.app.example/helpme/help.html");
                } else if (TextUtils.equals("2", bannerBean.getType())) {//邀请码
                    InviteActivity.start(context);
                } else if (TextUtils.equals("3", bannerBean.getType())) {//立即绑定
                    BindMobileActivity.start(context);
                } else if (TextUtils.equals("0", bannerBean.getType())) {//开通会员
                    OpenVipActivity.start(context);
                } else {
                    // TextUtils.isEmpty catches both null and "" before startsWith runs, so a type
                    // of null or "5" ends here silently.
                    if (!TextUtils.isEmpty(bannerBean.getType())) {
                        if (bannerBean.getType().startsWith("http")) {
                            WebViewActivity.start(context, bannerBean.getType());
                        }
                    }
                }
            }
        });
    }
}
