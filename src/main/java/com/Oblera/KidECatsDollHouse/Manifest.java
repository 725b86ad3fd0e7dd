package com.Oblera.KidECatsDollHouse;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Permission string for C2D messages, built on this application's package name.
		 */
		public static final String C2D_MESSAGE="com.Oblera.KidECatsDollHouse.permission.C2D_MESSAGE";
	}
}
