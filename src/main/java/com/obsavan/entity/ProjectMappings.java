/*
 * Active Objects entity with one row per function name, holding unlimited-length project and group
 * strings and an Integer delay; @Preload loads all columns eagerly.
 */
package com.obsavan.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface ProjectMappings extends Entity {

	String getFunc();

	void setFunc(String functionName);

	@StringLength(StringLength.UNLIMITED)
	String getProjects();

	@StringLength(StringLength.UNLIMITED)
	void setProjects(String projects);

	@StringLength(StringLength.UNLIMITED)
	String getGroups();

	@StringLength(StringLength.UNLIMITED)
	void setGroups(String groups);

    Integer getDelay();

    void setDelay(Integer delay);
}
