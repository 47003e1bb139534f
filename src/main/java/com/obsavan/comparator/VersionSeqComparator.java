package com.obsavan.comparator;

import com.atlassian.jira.project.version.Version;

import java.util.Comparator;

/**
 * Comparator class to compare the sequence of Version objects
 */
public class VersionSeqComparator implements Comparator<Version>
{
	public int compare(Version v1,Version v2)
	{
		return v1.getSequence().compareTo(v2.getSequence());
	}
}
