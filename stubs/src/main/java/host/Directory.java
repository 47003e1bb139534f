// The stand-in host's directory: the users, groups and projects of its data file.
package host;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.groups.GroupManager;
import com.opensymphony.user.User;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads lines of the form "user NAME", "group NAME MEMBER...", "project ID KEY LEAD NAME...";
 * blank lines and lines starting with # are skipped.
 */
public class Directory implements GroupManager, ProjectManager {
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
    private final List<Project> projects = new ArrayList<Project>();

    public Directory(String dataFile) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(dataFile));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("user")) {
                    users.put(words[1], new User(words[1]));
                } else if (words[0].equals("group")) {
                    groups.put(words[1], new LinkedHashSet<String>(Arrays.asList(words).subList(2, words.length)));
                } else if (words[0].equals("project")) {
                    String name = line.trim().split("\\s+", 5)[4];
                    projects.add(new HostProject(Long.valueOf(words[1]), words[2], name, users.get(words[3])));
                } else if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                    throw new IOException(dataFile + ": cannot read line: " + line);
                }
            }
        } finally {
            reader.close();
        }
    }

    public static Directory get() {
        return ComponentManager.getComponentInstanceOfType(Directory.class);
    }

    public User getUser(String userName) {
        return users.get(userName);
    }

    public Collection<User> getUsers() {
        return users.values();
    }

    public Collection<Group> getAllGroups() {
        List<Group> all = new ArrayList<Group>();
        for (String name : groups.keySet()) {
            all.add(getGroup(name));
        }
        return all;
    }

    public Group getGroup(final String groupName) {
        return groups.containsKey(groupName) ? new HostGroup(groupName) : null;
    }

    public boolean groupExists(String groupName) {
        return groups.containsKey(groupName);
    }

    public Collection<String> getGroupNamesForUser(String userName) {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> group : groups.entrySet()) {
            if (group.getValue().contains(userName)) {
                names.add(group.getKey());
            }
        }
        return names;
    }

    public Collection<String> getGroupNamesForUser(com.atlassian.crowd.embedded.api.User user) {
        return getGroupNamesForUser(user.getName());
    }

    public Collection<String> getUserNamesInGroup(Group group) {
        return new ArrayList<String>(groups.get(group.getName()));
    }

    public Project getProjectObj(Long id) {
        for (Project project : projects) {
            if (project.getId().equals(id)) {
                return project;
            }
        }
        return null;
    }

    public Project getProjectObjByKey(String key) {
        for (Project project : projects) {
            if (project.getKey().equals(key)) {
                return project;
            }
        }
        return null;
    }

    public Project getProjectObjByName(String name) {
        for (Project project : projects) {
            if (project.getName().equals(name)) {
                return project;
            }
        }
        return null;
    }

    public List<Project> getProjectObjects() {
        return new ArrayList<Project>(projects);
    }

    /** A group, equal by name. */
    static class HostGroup implements Group {
        private final String name;

        HostGroup(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean equals(Object o) {
            return o instanceof HostGroup && name.equals(((HostGroup) o).name);
        }

        public int hashCode() {
            return name.hashCode();
        }
    }

    /** A project, with no components and no versions. */
    static class HostProject implements Project {
        private final Long id;
        private final String key;
        private final String name;
        private final User lead;

        HostProject(Long id, String key, String name, User lead) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.lead = lead;
        }

        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public User getLead() {
            return lead;
        }

        public Collection<ProjectComponent> getProjectComponents() {
            return Collections.emptyList();
        }

        public Collection<Version> getVersions() {
            return Collections.emptyList();
        }
    }
}
