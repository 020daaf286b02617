/*
 * Groups lists of colours, sections and settings, with no logic.
 */
package com.elladex.android.entities;

import java.util.List;

public class Metadata
{
	public List<Colours> Colours;
	public List<Section> Sections;
	public List<Setting> Settings;
	
}
