package com.quatetec.backupdog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.github.chrisbanes.photoview.PhotoView;
import com.quatetec.backupdog.module.FileManager;
import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.view.HackyViewPager;
import com.quatetec.backupdog.view.TitleLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ImageCollectionActivity extends BaseActivity {

    // 保存传入的图片原始路径
    private ArrayList<String> imagePaths;

    // 保存图片的URL地址或本地路径
    private ArrayList<String> imageUrls;

    // 页面容器
    private HackyViewPager viewPager;

    // 文件管理类的实例
    private FileManager imageUrlHelper = new FileManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_collection);

        TitleLayout titleLayout = (TitleLayout)findViewById(R.id.layout_title);
        titleLayout.setTitleText(getResources().getString(R.string.text_image_collection));

        // 创建图片Viewpager
        loadImages();
    }

    private void loadImages() {
        // 读取启动页面时传递的参数
        Intent intent = getIntent();
        // Defaults to page 0; ViewPager clamps an index beyond the list to the last page.
        int selectedIndex = intent.getIntExtra("selected_index", 0);
        imagePaths = intent.getStringArrayListExtra("image_path_list");
        // With no paths the method returns before the pager gets an adapter, so the screen shows
        // only the title.
        if (imagePaths == null || imagePaths.size() == 0) {
            return;
        }

        // 创建图片路径/URL的索引
        int count = 0;
        int total = 0;
        imageUrls = new ArrayList<>();
        total = imagePaths.size();
        for (count = 0; count < total; count++) {
            // 读取图片的URL地址
            String imagePath = imagePaths.get(count);

            if (FileManager.isSmbPath(imagePath)) {
                try {
                    // 将SMB路径转换为可访问的URL
                    String fileUrl = imageUrlHelper.toProxyUrl(imagePath);
                    // Parsing into a URL only checks the proxy string; toString gives it back in
                    // the same form.
                    URL url = new URL(fileUrl);
                    imageUrls.add(count, url.toString());

                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                    imageUrls.add(count, "");
                }
            }
            else {
                // 如果不是SMB路径，就按照本地文件对待
                imageUrls.add(count, "file://" + imagePath);
            }
        }

        // 显示图片墙
        viewPager = (HackyViewPager) findViewById(R.id.viewPager);
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // One page on each side is kept alive, so at most three pages and their Glide loads exist
        // at a time.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(selectedIndex);
    }

    /**
     * 图片载入进度监听接口
     */
    private interface ProgressListener {
        /**
         * bytesRead is the running total, contentLength is -1 when unknown, and done is true once
         * the source reaches end of stream.
         */
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    /**
     * 为响应添加载入进度监听的拦截器
     */
    private class ProgressInterceptor implements Interceptor {
        private ProgressListener listener;

        ProgressInterceptor(ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Only the body is replaced and status and headers are copied, so the caller sees the
            // same response with progress reported as it is read.
            Response originalResponse = chain.proceed(chain.request());
            return originalResponse.newBuilder()
                    .body(new ProgressResponseBody(originalResponse.body(), listener))
                    .build();
        }
    }

    /**
     * 读取时报告载入进度的响应体
     */
    private class ProgressResponseBody extends ResponseBody {

        private ResponseBody body;

        private ProgressListener listener;

        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is created once and cached, so repeated source() calls share one
            // byte count.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(body.source()));
            }
            return bufferedSource;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // A -1 (end of stream) adds nothing to the total but is still reported, with
                    // done set to true. For example, a 2,000-byte body read as 1,200 and then 800
                    // bytes reports 1200, 2000, then 2000 with done.
                    long bytesRead = super.read(sink, byteCount);
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    if (listener != null) {
                        listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
                    }
                    return bytesRead;
                }
            };
        }
    }

    /**
     * 图片数据的载入器
     */
    private class ImageFetcher implements DataFetcher{

        private String url;
        private Handler handler;
        private Call call;
        private boolean cancelled;
        private InputStream stream;

        ImageFetcher(String url, Handler handler) {
            this.url = url;
            this.handler = handler;
        }

        @Override
        public Object loadData(Priority priority){
            // Glide calls loadData off the main thread and calls cleanup after it has used the
            // stream.
            return loadStream(priority);
        }

        public InputStream loadStream(Priority priority){
            // A new client with 60-second timeouts and its own progress interceptor is built for
            // each image, so each fetch reports only to its own page's handler.
            Request request = new Request.Builder().url(url).build();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpClient client = builder.addInterceptor(
                    new ProgressInterceptor(createProgressListener()))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            try {
                call = client.newCall(request);
                Response response = call.execute();
                // cancelled is checked only after execute returns, so a cancel during the request
                // still waits for the response; null then tells Glide there is no data.
                if (cancelled) {
                    return null;
                }
                if(!response.isSuccessful()){
                    // A non-2xx response becomes an IOException that is caught just below, so it
                    // returns null just like a network error.
                    throw new IOException("Unexpected code " + response);
                }
                // The stream is kept for cleanup; Glide reading it is what drives the byte
                // counting in ProgressResponseBody.
                stream = response.body().byteStream();
                return stream;

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void cleanup() {
            // Either field may still be null if loading stopped early, so each is checked before
            // it is closed or cancelled.
            if(stream != null){
                try{
                    stream.close();
                    stream = null;
                }catch (IOException e){
                    stream = null;
                }
            }
            if(call != null){
                call.cancel();
            }
        }

        @Override
        public String getId() {
            // Glide uses this id as the cache key, so the same URL can be served from Glide's
            // cache without a new fetch.
            return url;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        private ProgressListener createProgressListener(){
            return new ProgressListener() {
                @Override
                public void onProgress(long current, long total, boolean done) {
                    // The done event is skipped, because the load callbacks hide the progress
                    // text, and so is a content length that is unknown (-1) or 0.
                    if (handler != null && !done && total > 0) {
                        // For example, 1,200 of 2,000 bytes gives 1200 * 100 / 2000 = 60; the long
                        // arithmetic avoids overflow before the cast to int.
                        Message message = handler.obtainMessage(1);
                        message.what = 1;
                        message.arg1 = (int)(current * 100 / total);
                        handler.sendMessage(message);
                    }
                }
            };
        }
    }

    /**
     * Gives each Glide load the page's handler; width and height are ignored because images are
     * fetched whole.
     */
    private class ImageModelLoader implements StreamModelLoader<String>{

        private Handler handler;

        ImageModelLoader(Handler handler) {
            this.handler = handler;
        }

        @Override
        public DataFetcher<InputStream> getResourceFetcher(String model, int width, int height) {
            return buildFetcher(model, width, height);
        }

        public DataFetcher<InputStream> buildFetcher(final String url, int width, int height){
            return new ImageFetcher(url, handler);
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // imageUrls has the same size as imagePaths, because loadImages adds one entry per
            // path.
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's object is the view returned by instantiateItem, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        /**
         * Builds a page from the photo_view layout, starts its image load, fills in the name and
         * the position indicator, and adds it to the pager.
         */
        public View createPageView(ViewGroup container, int position){
            // 为图片显示部分创建对应的布局
            View pageView = View.inflate(ImageCollectionActivity.this, R.layout.photo_view, null);
            PhotoView imageView   = (PhotoView) pageView.findViewById(R.id.photoView);
            TextView viewImageName = (TextView)pageView.findViewById(R.id.textView_image_name);
            TextView viewPagerIndicator = (TextView)pageView.findViewById(R.id.textView_indicator);
            final ProgressBar loadingBar   = (ProgressBar)pageView.findViewById(R.id.progressBar_loading_image);
            // Only network loads update this text, through a ProgressHandler created for this page
            // in the network branch below.
            final TextView progressText = (TextView)pageView.findViewById(R.id.textView_progress);
            // 判断具体的图片路径/URL，如果不是本地文件，则通过网络载入并显示进度
            if(imageUrls.get(position).startsWith("file://")) {
                // Local loads report no percentage, so the text is hidden at once; the spinner
                // stays until Glide succeeds or fails.
                progressText.setVisibility(View.GONE);
                // 对于本地路径，可以直接使用Glide读取图片
                Glide.with(ImageCollectionActivity.this)
                        .load(imageUrls.get(position))
                        .error(R.drawable.image_error)
                        .crossFade()
                        .into(new GlideDrawableImageViewTarget(imageView) {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation animation) {
                                super.onResourceReady(resource, animation);
                                loadingBar.setVisibility(View.GONE);
                            }
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                if (e != null) {
                                    e.printStackTrace();
                                }
                                loadingBar.setVisibility(View.GONE);
                            }
                        });
            } else {
                // 使用支持进度显示的方式载入图片
                Glide.with(ImageCollectionActivity.this)
                        .using(new ImageModelLoader(new ProgressHandler(ImageCollectionActivity.this, progressText)))
                        .load(imageUrls.get(position))
                        .error(R.drawable.image_error)
                        .crossFade()
                        .into(new GlideDrawableImageViewTarget(imageView){
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation animation) {
                                super.onResourceReady(resource, animation);
                                loadingBar.setVisibility(View.GONE);
                                progressText.setVisibility(View.GONE);
                            }
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                if (e != null) {
                                    e.printStackTrace();
                                }
                                loadingBar.setVisibility(View.GONE);
                                progressText.setVisibility(View.GONE);
                            }
                        });
            }

            // The label shows the original path passed in, not the converted URL.
            viewImageName.setText(imagePaths.get(position));
            // The indicator is 1-based: position 2 of 5 pages passes 3 and 5 to the string format.
            viewPagerIndicator.setText(getString(R.string.value_viewpager_indicator, (position + 1), getCount()));
            // The page is added at full size; the returned view is what isViewFromObject compares
            // against.
            container.addView(pageView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return pageView;
        }
    }

    /**
     * Holds the activity only weakly and drops messages once it has been collected; the text view
     * reference is strong.
     */
    private static class ProgressHandler extends Handler {

        private final WeakReference<Activity> activityRef;
        private final TextView progressText;

        ProgressHandler(Activity activity, TextView progressText) {
            // Bound to the main looper, because the messages come from OkHttp's reading thread and
            // must update a view.
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
            this.progressText = progressText;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Activity activity = activityRef.get();
            if(activity == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    // arg1 is the whole percentage from createProgressListener, shown as, for
                    // example, "60%".
                    String text = String.format("%d%%", msg.arg1);
                    progressText.setText(text);
                    break;
                default:
                    break;
            }
        }
    }
}
