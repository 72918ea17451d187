/*
 * Builds a readable device name from a DeviceInfo's platform, model and manufacturer. Android
 * models are first looked up in a fixed model-to-string-resource map. On a miss,
 * getManufacturerModelName fills a static cache from the model_manufacturer_list.txt asset on
 * first use and puts a localized manufacturer alias in front of the model. With no alias, it puts
 * the raw manufacturer string in front instead; under Locale.CHINA it uses the Chinese name from
 * manufacturerNames. It skips the prefix when the manufacturer is missing, already inside the
 * model, or "unknown" or "null". iOS models are returned unchanged.
 */
package com.dordador.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dordador.imagetalk.R;
import com.dordador.imagetalk.model.DeviceInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * 设备名称映射
 */
public final class DeviceNames {
	
	/**
	 * 获取设备名称
	 */
	public static final String getDeviceName(Context context, DeviceInfo deviceInfo) {
		// A null info, or a platform other than "android" or "ios", gives the empty string, never
		// null.
		if (deviceInfo != null) {
			String platform = deviceInfo.platform;
			String model = deviceInfo.model;
			// Android平台，按型号匹配
			if ("android".equals(platform)) {
				// The lookup is exact and case-sensitive, so each spelling of a model needs its
				// own key even when several map to one string.
				Integer resId = modelResIds.get(model);
				if (resId != null) {
					return context.getString(resId);
				}
				return getManufacturerModelName(context, deviceInfo);
			} else if ("ios".equals(platform)) {  // iPhone平台，直接返回型号
				return model;
			}
		}
		return "";
	}
	
	/**
	 * Map device model to resource Id.
	 */
	private static final HashMap<String, Integer> modelResIds = new HashMap<String, Integer>();
	static {
		// Several raw model strings map to one resource, so variants of a device share a display
		// name.
		modelResIds.put("MI-ONE Plus", R.string.mi_one);
		modelResIds.put("MI-ONE C1", R.string.mi_one);
		modelResIds.put("MI-ONE", R.string.mi_one);
		
		modelResIds.put("meizu_m9", R.string.meizu_m9);
		modelResIds.put("M9", R.string.meizu_m9);
		modelResIds.put("MEIZU MX", R.string.meizu_mx);
	}
	
	/**
	 * The cache is keyed by the trimmed text before "[[" on each asset line. Emptiness is the only
	 * loaded check, so an asset that yields no entries is read again on every call.
	 */
	private static final HashMap<String, ManufacturerEntry> manufacturerCache = new HashMap<String, DeviceNames.ManufacturerEntry>();
	private static final String getManufacturerModelName(Context context, DeviceInfo deviceInfo) {
		String model = deviceInfo.model; 
		
		// 读取Cache
		if (manufacturerCache.isEmpty()) {
			// 读取资源文件
			try {
				// An IOException here is only printed. Any entries read before it stay in the
				// cache.
				InputStream res = context.getAssets().open("model_manufacturer_list.txt");
				BufferedReader reader = new BufferedReader(new InputStreamReader(res));
				String line = null;
				while ((line = reader.readLine()) != null) {
					// 忽略注释和空行
					if (line.startsWith("#") || TextUtils.isEmpty(line)) {
						continue;
					}
					// 格式样例: M9 [[魅族|MEIZU]] <br/> R721 [[米谷|Migoo]] <br/> MB200 [[摩托罗拉|Motorola]]
					int srcStart = line.indexOf("[[");
					if (srcStart == -1) {
						Log.e("XX", "Bad Prefix : " + line);
						continue;
					}
					// For example, "MB200 [[A|B]]" gives the key "MB200".
					String src = line.substring(0, srcStart).trim();
					// indexOf finds the first "]]", so only the first bracketed pair on a line is
					// read.
					int dest = line.indexOf("]]");
					if (dest == -1) {
						Log.e("XX", "Bad Suffix : " + line);
						continue;
					}
					// The bracket text must split on "|" into exactly two parts. The first part is
					// passed as the constructor's first argument and the second as its second. A
					// line with no "|", or with more than one, is skipped.
					String[] entryParts = line.substring(srcStart + 2, dest).split("\\|");
					if (entryParts == null || entryParts.length != 2) {
						continue;
					}
					ManufacturerEntry entry = new ManufacturerEntry(entryParts[0].trim(), entryParts[1].trim());
					// A later line with the same key replaces the earlier entry.
					manufacturerCache.put(src, entry);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// 从Cache获取
		Locale locale = Locale.getDefault();
		String aliasName = "";
		// A model that is not in the cache gives a null entry and an empty alias, so control falls
		// through to the manufacturer rules below.
		ManufacturerEntry entry = manufacturerCache.get(model);
		if (entry != null) {
			aliasName = entry.getLocalizedName(locale, model);
		}
		if (!TextUtils.isEmpty(aliasName)) {
			return aliasName + " " + model;
		}
		// 以下情况，不需要添加厂商前缀，直接返回型号：
		// 1. 没有制造商信息
		// 2. 型号已包含制造商
		// 3. 制造商字符串是 "unknown" or "null"
		if (TextUtils.isEmpty(deviceInfo.manufacturer)) {
			return model;
		}
		// This check is case-sensitive, unlike the one in getLocalizedName.
		if (model.contains(deviceInfo.manufacturer)) {
			return model;
		} if ("unknown".equals(deviceInfo.manufacturer) || "null".equals(deviceInfo.manufacturer)) {
			return model;
		} else {
			// 转为中文厂商名称
			if (Locale.CHINA.equals(Locale.getDefault())) {
				// The key is lowercased because the map keys were lowercased when the map was
				// built. Only an exact Locale.CHINA match uses this map.
				String manuNameCN = manufacturerNames.get(deviceInfo.manufacturer.toLowerCase());
				if (!TextUtils.isEmpty(manuNameCN)) {
					return manuNameCN + " " + model;
				}
			}
			// Other locales, and manufacturers missing from the map, get the raw manufacturer
			// string.
			return deviceInfo.manufacturer + " " + model;
		}
	}
	
	/**
	 * 手机品牌列表
	 */
	private static final HashMap<String, String> manufacturerNames;
	static {
		// Keys are lowercased here so that lookups can lowercase the incoming manufacturer and
		// ignore case.
		manufacturerNames = new HashMap<String, String>();
		manufacturerNames.put("Motorola".toLowerCase(), "摩托罗拉");
		manufacturerNames.put("SAMSUNG".toLowerCase(), "三星");
		manufacturerNames.put("ZTE".toLowerCase(), "中兴");
		manufacturerNames.put("HUAWEI".toLowerCase(), "华为");
		manufacturerNames.put("DELL".toLowerCase(), "戴尔");
		manufacturerNames.put("ACER".toLowerCase(), "宏碁");
		manufacturerNames.put("ASUS".toLowerCase(), "华硕");
		manufacturerNames.put("CollPad".toLowerCase(), "酷派");
		manufacturerNames.put("Lenovo".toLowerCase(), "联想");
		manufacturerNames.put("Sony".toLowerCase(), "索尼");
		manufacturerNames.put("Sony Ericsson".toLowerCase(), "索爱");
		manufacturerNames.put("Sharp".toLowerCase(), "夏普");
		manufacturerNames.put("Xiaomi".toLowerCase(), "小米");
		manufacturerNames.put("Meizu".toLowerCase(), "魅族");
		manufacturerNames.put("Gionee".toLowerCase(), "金立");
		manufacturerNames.put("K-Touch".toLowerCase(), "天语");
	}
	
	/**
	 * One parsed asset entry, holding two name forms for a manufacturer.
	 */
	private static final class ManufacturerEntry {
		private String englishName, chineseName;

		public ManufacturerEntry(String engName, String cnName) {
			this.englishName = engName;
			this.chineseName = cnName;
		}

		/**
		 * @param locale Current system locale.
		 * @param model Raw device model name.
		 * @return Empty if the model already has manufacturer prefix.
		 */
		public final String getLocalizedName(Locale locale, String model) {
			// Both names are matched case-insensitively. If the model already contains either one,
			// the alias is empty and the caller returns the bare model, so the prefix is not
			// doubled.
			boolean hasPrefix = model.toLowerCase().contains(englishName.toLowerCase())
					|| model.toLowerCase().contains(chineseName.toLowerCase());
			if (hasPrefix) {
				// 已包含制造商前缀，无需重复添加
				return "";
			}
			// Only exact Locale.CHINA picks chineseName. Every other locale, other Chinese locales
			// included, gets englishName.
			if (Locale.CHINA.equals(locale)) {
				return chineseName;
			}
			return englishName;
		}
	}
}
