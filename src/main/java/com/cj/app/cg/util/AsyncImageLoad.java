/*
 * Loads a bitmap into an ImageView on a background thread, looking first in a shared
 * soft-reference memory cache, then in an MD5-named file under the external storage "qhyb" folder,
 * then on the network. loadImage builds a Handler on the calling thread and starts a worker
 * running saveOrGet, which posts the decoded bitmap back to that Handler. The Handler sets the
 * bitmap on the view, with rounded corners if requested, and resizes its layout params. Set width,
 * height, angle and SampleSize before calling loadImage, because the worker and the Handler read
 * them.
 */
package com.cj.app.cg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 带内存控制的异步图片加载(支持缓存SDCARD card)
 */
public class AsyncImageLoad {
	/**
	 * A value of 0 means unset: width and height of 0 keep the view's layout size, and an angle of
	 * 0 shows the bitmap without rounding.
	 */
	int width=0,height=0,angle=0;
    /**
     * Last bitmap delivered to the Handler; loadImage returns this field.
     */
    Bitmap bm;
    Context context;
    private ImageView imageView;
    /**
     * 默认构造方法
     * @param context
     * @param imageView
     */
    public AsyncImageLoad(Context context,ImageView imageView){
    	this.context=context;
        this.imageView = imageView;
    }
    public AsyncImageLoad(Context context,ImageView imageView,int angle){
    	this.context=context;
        this.imageView = imageView;
        this.angle = angle;
    }
    /**
     * 带设置图片显示尺寸的构造方法
     * @param context
     * @param imageView
     * @param width	显示图片宽度（单位px）
     * @param height	显示图片高度(单位px)
     */
    public AsyncImageLoad(Context context,ImageView imageView,int width,int height){
    	this.context=context;
        this.imageView = imageView;
        this.width =width;
        this.height = height;
    }
    public AsyncImageLoad(Context context,ImageView imageView,int width,int height,int angle){
    	this.context=context;
        this.imageView = imageView;
        this.width =width;
        this.height = height;
        this.angle = angle;
    }
    public AsyncImageLoad(ImageView imageView){
        this.imageView = imageView;
    }
    /**
     * Passed to BitmapFactory as inSampleSize only when it is greater than 1; the default of 1
     * decodes at full size.
     */
    int SampleSize =1;
    public void setSampleSize(int size){
    	this.SampleSize = size;
    }
    /**
     * Returns at once with whatever an earlier delivery left in bm, which is null on the first
     * call; the new bitmap reaches the view later through the Handler. It returns null without
     * starting a thread when the URL is empty or equals Sys_Config.web_root.
     */
    public Bitmap loadImage(final String stringURL) {
    	
        // 设置一个刷新的Handler
        final Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                bm = (Bitmap) msg.obj;
                if(bm!= null) {
                	if(angle!=0)
                		imageView.setImageBitmap(Common.toRoundCorner(bm, angle));
                    else
                    	imageView.setImageBitmap(bm);// 刷新imageView
                		
                	if(width>0 && height>0){
                		imageView.getLayoutParams().width=width;
                        imageView.getLayoutParams().height=height;
                	}else if(width>0 && height==0){
            			// Float division keeps the aspect ratio: a 400x300 bitmap with width 200
            			// gets height 200*(300/400)=150.
            			float s_width = bm.getWidth(),s_height=bm.getHeight();
            			imageView.getLayoutParams().width=width;
            			float c_height = width*(s_height/s_width);
                        imageView.getLayoutParams().height=(int) c_height;
                	}else if(height>0 && width ==0){
                		float s_width = bm.getWidth(),s_height=bm.getHeight();
            			imageView.getLayoutParams().height=height;
            			// The same rule with the axes swapped: a 400x300 bitmap with height 150
            			// gets width 150*(400/300)=200.
            			float c_width = height*(s_width/s_height);
            			imageView.getLayoutParams().width=(int) c_width;
                	}
                    // 设定imageView的宽和高
                }
                super.handleMessage(msg);
            }
        };

        File myFile = new File(Environment.getExternalStorageDirectory(), "qhyb");
        if (!myFile.exists()) {
        	myFile.mkdirs();
        }
        // One cache file per URL, named by the URL's MD5 hash, so the same URL always maps to the
        // same file.
        final File cacheFile = new File(Environment.getExternalStorageDirectory().getPath() + "/qhyb/" + MyMD5.getMD5(stringURL));
        // 创建一个线程来记载网络图片
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                saveOrGet(myHandler, cacheFile, stringURL);
            }
        });

        
        if(!stringURL.equals("") && !stringURL.equals(Sys_Config.web_root)){
            thread.start();
        }else{
			return null;
		}
        return bm;

    }

    /**
     * 从本地或者从网络取得图片然后执行myHandler发过来的消息刷新前台UI
     * @param myHandler
     * @param cacheFile
     * @param stringURL
     */
    private void saveOrGet(Handler myHandler, File cacheFile, String stringURL) {
        Bitmap bitmap;
        // When the path is a directory, nothing is decoded and no message is sent.
        if (!cacheFile.isDirectory()) {
            if (cacheFile.exists()) {
                // 从内存中获取
                if(Sys_Config.imgCache.containsKey(stringURL)){
                    // Holds the cache lock while it reads the reference and, if the reference was
                    // cleared, decodes the file and stores a new one.
                    synchronized(Sys_Config.imgCache){
                        SoftReference<Bitmap> bitmapReference = Sys_Config.imgCache.get(stringURL);
                        if(bitmapReference != null){
                            bitmap = bitmapReference.get();
                            if(bitmap == null){
	                            //如果返回一个 null 的 Bitmap 对象（值为 null，不是空对象），说明该图片已经在内存中被释放了。在这种情况下，就需要到 SDCard 上去查找该图片了。
	                            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	                            if(SampleSize>1){
	                	            // With inJustDecodeBounds true, this first decode reads only
	                	            // the image size and returns no bitmap; the real decode runs
	                	            // after the flag is reset.
	                	            bitmapOptions.inJustDecodeBounds = true;
	                	            bitmapOptions.inSampleSize = SampleSize;
	                	            bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;// 设置位图颜色显示优化方式
	                	            BitmapFactory.decodeFile(cacheFile.getPath(), bitmapOptions);
	                            }
	                            bitmapOptions.inJustDecodeBounds = false;
	                            bitmap = BitmapFactory.decodeFile(cacheFile.getPath(), bitmapOptions);
	                            Sys_Config.imgCache.put(stringURL, new SoftReference<Bitmap>(bitmap));
                                myHandler.sendMessage(myHandler
                                        .obtainMessage(0, bitmap));
                            }else{
                                myHandler.sendMessage(myHandler
                                        .obtainMessage(0, bitmap));
                            }
                        }
                    }
                }else{
                    // On a memory miss, decode straight from the cached file, downsampled when
                    // SampleSize exceeds 1, and store a soft reference so later loads can reuse
                    // it.
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;// 设置位图颜色显示优化方式
                    if(SampleSize>1){
	                    bitmapOptions.inJustDecodeBounds = true;
	                    bitmapOptions.inSampleSize = SampleSize;
                    }
                    bitmapOptions.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(cacheFile.getPath(), bitmapOptions);
                    // 从SDCard中获取
                    Sys_Config.imgCache.put(stringURL, new SoftReference<Bitmap>(bitmap));
                    myHandler.sendMessage(myHandler.obtainMessage(0, bitmap));
                }
            } else {
                // 从网络获取
                InputStream inputStream = loadImageFromURL(stringURL);
                bitmap = BitmapFactory.decodeStream(inputStream);
                // 将获得的bitmap记载到sd卡
                writeToSd(stringURL, cacheFile);
                // The bitmap is cached in memory before it is sent, so the next load of this URL
                // finds both the file and the reference.
                Sys_Config.imgCache.put(stringURL, new SoftReference<Bitmap>(bitmap));
                myHandler.sendMessage(myHandler.obtainMessage(0, bitmap));
            }
        }
    }

    /**
     * 将图片保存到SD卡中
     * @param fileUrl
     * @param file
     */
    private void writeToSd(String fileUrl, File file) {
        // Copies the response to the file in 1024-byte chunks; read returns -1 at the end of the
        // stream, which ends the loop.
        try {
            URL myFileUrl = new URL(fileUrl);
            InputStream is = (InputStream) myFileUrl.getContent();
            DataInputStream dis = new DataInputStream(is);
            FileOutputStream fos = new FileOutputStream(file);
            int length = -1;
            byte[] bufferbyte = new byte[1024];
            while ((length = dis.read(bufferbyte)) != -1) {
                fos.write(bufferbyte, 0, length);
            }
            fos.close();
            dis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // A download cut short leaves no partial file behind, so the next load fetches again.
            file.delete();
            e.printStackTrace();
        }
    }

    /**
     * 从网络获取图片
     * @param stringUrl
     * @return
     */
    private InputStream loadImageFromURL(String stringUrl) {
        URL url;
        // Stays null, and is returned as null, when the URL is malformed or the stream cannot be
        // opened; both exceptions are only logged.
        InputStream inputStream = null;
        try {
            url = new URL(stringUrl);
            inputStream = url.openStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }
    /**
     * 根据自定义大小重绘图片
     * @param bitmap
     * @param w
     * @param h
     * @return
     */
    public Drawable resizeImage(Bitmap bitmap, float w, float h) {
		// Each scale factor is target over source for its axis: a 200x100 bitmap resized to 100 by
		// 100 gets 0.5 horizontally and 1.0 vertically. The float targets are truncated to int
		// first, so 99.9 becomes 99.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth = (int) w;
		int newHeight = (int) h;
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// Applies the matrix to the whole source with filtering on, giving a new bitmap of the
		// target size.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
				height, matrix, true);
		return new BitmapDrawable(resizedBitmap);
	} 
}
