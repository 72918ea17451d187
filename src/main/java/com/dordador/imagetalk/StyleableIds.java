package com.dordador.imagetalk;

/**
 * Styleable attribute arrays passed when reading custom XML attributes.
 */
public final class StyleableIds {
	// Attribute id sets, named by their offsets from the first app attribute id (or by their
	// readers, with the offsets noted)
	public static final class Styleable {
		public static final int[] avatarAttrs = { 2130771985 }; // attr 17
		public static final int[] gridLineAttrs = { 2130771968 }; // attr 0
		public static final int[] flashOperateView = { 2130771973, 2130771974,
				2130771975, 2130771976 }; // attrs 5 to 8
		public static final int[] slipLayoutAttrs = { 2130771986 }; // attr 18
		public static final int[] attrs12to16 = { 2130771980, 2130771981,
				2130771982, 2130771983, 2130771984 };
		public static final int[] listPreference = { 2130771969, 2130771970,
				2130771971, 2130771972 }; // attrs 1 to 4
		public static final int[] attrs19to26 = { 2130771987, 2130771988,
				2130771989, 2130771990, 2130771991, 2130771992, 2130771993,
				2130771994 };
		public static final int[] attrs9to11 = { 2130771977, 2130771978,
				2130771979 };
	}
}
