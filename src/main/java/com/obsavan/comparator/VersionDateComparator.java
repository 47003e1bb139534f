package com.obsavan.comparator;

import com.atlassian.jira.project.version.Version;

import java.util.Comparator;

/**
 * Comparator class to compare the dateobjects of Version objects
 */
public class VersionDateComparator implements Comparator<Version>
{
	public int compare(Version v1, Version v2)
	{
		return v1.getReleaseDate().compareTo(v2.getReleaseDate());
	}
}
