/*
 * Shared single instances of the two path types. Interface fields are implicitly static and final.
 */
package com.cymelia.fondamentali.grafica.tween;

import com.cymelia.fondamentali.grafica.tween.paths.CatmullRom;
import com.cymelia.fondamentali.grafica.tween.paths.Linear;

public interface TweenPaths
{
	public static Linear linear = new Linear();
	public static CatmullRom catmullRom = new CatmullRom();
}
