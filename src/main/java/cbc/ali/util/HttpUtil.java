package cbc.ali.util;

import club.zaltenor.gbdate.TycApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 文件下载，上传操作类
 *
 */
public class HttpUtil {
    
	//生成JPG格式文件
	private static File covertTempToJpg(File oldfile,File jpgfile){
		// Any file already at the target name is deleted first. The result is jpgfile only when
		// the rename succeeds; a failed rename or an exception gives null.
		if(jpgfile.exists()){
			jpgfile.delete();
		}
		if(jpgfile!=null){
    	//名字更改失败了
			try {
				if(oldfile.renameTo(jpgfile)){
					return jpgfile;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			jpgfile=null;
		}
    return jpgfile;
	}

    /**
     * 下载文件
     * @param urlPath 要下载文件的Url地址
     * @return 文件下载完成后存放位置路径
     */
    public static String download(String urlPath){
    	//临时文件路径
    	String end=new SimpleDateFormat("HHmmssSSS").format(new Date())+".tmp";//获得当前时间，防止同时下载文件出现的冲名问题
    	String path = UtilTools.getCacheDir(Constant.DIR_DOWNLOAD);
        File download_dir = new File(path);
        if(!download_dir.exists())
            download_dir.mkdirs();
        // The cache name is the MD5 of the URL, so a URL already downloaded returns its stored
        // path without any request.
        File downFile = new File(path, MD5.getMD5(urlPath)+".jpg");
        if(downFile.exists()&&downFile.isFile()){
        	return downFile.getAbsolutePath();
        }
        // The temp name comes from the start time, e.g. 14:03:07.125 gives "140307125.tmp". Two
        // downloads started in the same millisecond share it.
        File fileTemp = new File(path+end);
        if (fileTemp.exists()&&fileTemp.isFile()){
        	fileTemp.delete();
        }
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        //保存所下载文件的大小
        long count=0;
        boolean ischeck=true;
        try {
        	//连接到远程文件
            URL url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            //设置常用的参数
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Connecting may take 5 s; each read may block up to 60 s.
            conn.setConnectTimeout(5*1000);
            conn.setReadTimeout(60*1000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");

            // Only status 200 writes a body. Any other status leaves count at 0, so the temp file
            // is deleted and "" is returned.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	//连接并保存到指定文件
                inputStream = conn.getInputStream();
                fileOutputStream = new FileOutputStream(fileTemp);
                int num = 0;
                byte[] buffer = new byte[10240];//每次下载10KB
                while (true) {
                    num = inputStream.read(buffer);
                    // read returns -1 at end of stream; a 0 also ends the loop.
                    if (num <= 0) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, num);
                    fileOutputStream.flush();
                    count+=num;
                }
            }
        } catch (Exception e) {
        	// A failed request or a cut-off body counts as nothing downloaded.
        	count = 0;
        } finally {
        	// Only count below decides success. Closing happens output, then input, then
        	// disconnect, and close failures are only printed.
        	if(fileOutputStream!=null){
            	try {
            		fileOutputStream.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}
        	if(inputStream!=null){
        		try {
            		inputStream.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}
        	if(conn!=null)
                conn.disconnect();
        }
        //没有下载到任何内容，视为出现问题
        if(count==0){
        	// Zero bytes means failure, and the caller gets "" rather than a path.
        	fileTemp.delete();
        	ischeck=false;
        }
        // A failed rename gives "" as a failed download does.
        File jpgFile = ischeck ? covertTempToJpg(fileTemp,downFile) : null;
        if(jpgFile!=null)
        return jpgFile.getAbsolutePath();
        else return "";
    }
    
    
	/**
	 * http的get操作
	 * 
	 * @param context
	 * @param path
	 * @return
	 */
	public static String http_get(TycApplication context, String path) {
		// Any exception yields "", the same value as an empty response.
		String ret = "";
		try {
			ret = SocketHttpRequester.get(path);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * http的post操作
	 * 
	 * @param context
	 * @param path
	 * @param params
	 * @return
	 */
	public static String http_post(TycApplication context, String path,
			Map<String, Object> params) {
		// Like http_get, failures yield "", but the stack trace is printed.
		String ret = "";
		try {
			ret = SocketHttpRequester.post(path, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
