package fr.zenrevan.nrjcore.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import fr.zenrevan.nrjcore.R;

import java.io.File;

import redshift.service.CamHandlerService;

public class ImageUtil {

	private static final String TAG = ImageUtil.class.getName();


	/**
	 * (Ré)initialise l'ImageLoader de UniversalImageLoader : cache mémoire
	 * LRU de 2 Mo et cache disque dont les entrées expirent au bout de 30
	 * jours, fichiers nommés par HashCodeFileNameGenerator.
	 * 
	 * @param mContext
	 *            {@link Context }
	 */
	public static void prepareImageLoader(Context mContext) {

		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.artists_default_picto)
				.showImageOnFail(R.drawable.artists_default_picto)
				.resetViewBeforeLoading(true).build();

		File cacheDir = StorageUtils.getCacheDirectory(mContext);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mContext)
				.diskCacheExtraOptions(480, 800, null)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
				/** on expire le cache disque de l'appli au bout de 1 mois */
				.diskCache(new LimitedAgeDiscCache(cacheDir,
						60L * 60 * 24 * 30))
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(mContext))
				.imageDecoder(new BaseImageDecoder(false))
				.defaultDisplayImageOptions(options).writeDebugLogs().build();

		ImageLoader.getInstance().init(config);

	}

	public static DisplayImageOptions getImageOptions(int showImageID) {

		return new DisplayImageOptions.Builder().cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnLoading(showImageID)
				.build();
	}

	public static int getScaledDimensionFromResources(Context ctx,
			int dimensionResourceId) {

		Resources r = ctx.getResources();
		// getDimension already returns pixels scaled by the density
		float dimensionFromResource = r.getDimension(dimensionResourceId);
		int dimensionScaled = (int) (dimensionFromResource + 0.5f);

		return dimensionScaled;
	}

	public static int getScaledDimension(Context ctx, int dp) {

		// Get the screen's density scale
		Resources r = ctx.getResources();
		final float scale = r.getDisplayMetrics().density;

		int dimensionScaled = (int) (dp * scale + 0.5f);
		return dimensionScaled;
	}

	/**
	 * creation d'une url de récupération de contenu image sur le CAM, à
	 * partir de l'url "url_getcontenu" ; renvoie l'url d'origine si celle-ci
	 * n'est pas disponible
	 * 
	 * @param url
	 * @param fmt
	 * @param wid
	 * @param hei
	 * @param rat
	 * @param quality
	 * @param context
	 * @return
	 */
	public static String getContenuUrl(String url, String fmt, int wid, int hei, 
			float rat, int quality, Context context) {
		
		String camRedimUrl = CamHandlerService.getCamInstance(context)
				.get("url_getcontenu", "ERROR");
		
		if(!camRedimUrl.startsWith("ERROR")){
			
			url = camRedimUrl + url;
			
			if (TextUtils.isEmpty(fmt)) {
				url += "&if=jpg";
			} else {
				url += "&if=" + fmt;
			}
			if (wid != 0)
				url += "&w=" + wid;
			if (hei != 0)
				url += "&h=" + hei;
			if (rat != 0f)
				url += "&r=" + rat;
			if (quality != 0)
				url += "&q=" + quality;
	
			url = url.replaceAll(" ", "%20");
	
			RSLog.v(TAG, "getContenu url : " + url);
		}

		return url;
	}

	public static int getDimensionFromResources(Context ctx,
			int dimensionResourceId) {

		Resources r = ctx.getResources();

		float dimensionFromResource = r.getDimension(dimensionResourceId);
		int dimension = (int) (dimensionFromResource + 0.5f);

		return dimension;
	}

}
