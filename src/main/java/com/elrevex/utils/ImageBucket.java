/*
 * Public data holder for one album: its name, image count and image list.
 */
package com.elrevex.utils;

import java.util.List;

public class ImageBucket {
	  public int count = 0;//相册的数量大小
	  public String bucketName;
	  public List<ImageItem> imageList;//图像项列表清单
	  public ImageBucket() {

	  }

}
