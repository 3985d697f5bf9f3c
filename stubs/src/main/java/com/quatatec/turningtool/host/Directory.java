// Stands in for Sakai: the host's users, sites and realms, read from the data file in sakai.home, and the
// services over them (UserDirectoryService, SiteService, AuthzGroupService, SecurityService, FunctionManager,
// ActiveToolManager / ToolManager, EntityManager, GroupProvider, CourseManagementService).
package com.quatatec.turningtool.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.sakaiproject.authz.api.AuthzGroup;
import org.sakaiproject.authz.api.AuthzGroupService;
import org.sakaiproject.authz.api.AuthzPermissionException;
import org.sakaiproject.authz.api.FunctionManager;
import org.sakaiproject.authz.api.GroupNotDefinedException;
import org.sakaiproject.authz.api.GroupProvider;
import org.sakaiproject.authz.api.Member;
import org.sakaiproject.authz.api.Role;
import org.sakaiproject.authz.api.SecurityService;
import org.sakaiproject.coursemanagement.api.CourseManagementService;
import org.sakaiproject.coursemanagement.api.exception.IdNotFoundException;
import org.sakaiproject.entity.api.EntityManager;
import org.sakaiproject.entity.api.Reference;
import org.sakaiproject.exception.IdUnusedException;
import org.sakaiproject.site.api.Group;
import org.sakaiproject.site.api.Site;
import org.sakaiproject.site.api.SiteService;
import org.sakaiproject.site.api.ToolConfiguration;
import org.sakaiproject.tool.api.ActiveTool;
import org.sakaiproject.tool.api.ActiveToolManager;
import org.sakaiproject.user.api.User;
import org.sakaiproject.user.api.UserDirectoryService;
import org.sakaiproject.user.api.UserNotDefinedException;

/**
 * The data file: one record a line, fields separated by '|', blank lines and lines starting with '#' skipped.
 * <pre>
 * user|id|eid|password|email|first name|last name
 * site|id|type|title                         the site's realm is /site/&lt;id&gt;
 * tool|site id|tool id|placement id|page id  a tool placed in the site (e.g. sakai.turningtool)
 * group|site id|group id|title               a group of the site
 * gradebook|site id|points|percentage|letter the site has a gradebook of that grade type
 * role|site id|role id|function,function,... a role of the site's realm with its allowed functions
 * member|site id|user id|role id             a member of the site's realm
 * </pre>
 * The user with id "admin" is the super user. Records name a site only after its site line.
 */
public class Directory {

    static final String ADMIN = "admin";

    static final class UserRec {
        String id, eid, password, email, first, last;
    }

    static final class SiteRec {
        String id, type, title;
        final List<String[]> tools = new ArrayList<String[]>();
        final Map<String, String> groups = new LinkedHashMap<String, String>();
    }

    /** A realm; the stored ones are never changed, AuthzGroupService hands out copies and saves copies. */
    static final class Realm {
        final String id;
        final Map<String, Set<String>> roles = new LinkedHashMap<String, Set<String>>();
        final Map<String, String> members = new LinkedHashMap<String, String>();

        Realm(String id) {
            this.id = id;
        }

        Realm copy() {
            Realm copy = new Realm(id);
            for (Map.Entry<String, Set<String>> role : roles.entrySet())
                copy.roles.put(role.getKey(), new HashSet<String>(role.getValue()));
            copy.members.putAll(members);
            return copy;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    private final Sessions sessions;
    private final Map<String, UserRec> users = new LinkedHashMap<String, UserRec>();
    private final Map<String, SiteRec> sites = new LinkedHashMap<String, SiteRec>();
    private final Map<String, Realm> realms = new ConcurrentHashMap<String, Realm>();
    private final Set<String> functions = new ConcurrentHashMap<String, Boolean>().keySet(Boolean.TRUE);
    /** Grade type (1 points, 2 percentage, 3 letter) of each site that has a gradebook. */
    final Map<String, Integer> gradeTypes = new LinkedHashMap<String, Integer>();

    public Directory(String dataFile, Sessions sessions) throws IOException {
        this.sessions = sessions;
        int n = 0;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\s*\\|\\s*");
            try {
                read(f);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(dataFile + ":" + n + ": " + e + ": " + line, e);
            }
        }
    }

    private void read(String[] f) {
        switch (f[0]) {
        case "user":
            UserRec u = new UserRec();
            u.id = f[1];
            u.eid = f[2];
            u.password = f[3];
            u.email = f[4];
            u.first = f[5];
            u.last = f[6];
            users.put(u.id, u);
            break;
        case "site":
            SiteRec s = new SiteRec();
            s.id = f[1];
            s.type = f[2];
            s.title = f[3];
            sites.put(s.id, s);
            realms.put(reference(s.id), new Realm(reference(s.id)));
            break;
        case "tool":
            site(f[1]).tools.add(new String[] { f[2], f[3], f[4] });
            break;
        case "group":
            site(f[1]).groups.put(f[2], f[3]);
            break;
        case "gradebook":
            int type = Arrays.asList("points", "percentage", "letter").indexOf(f[2]) + 1;
            if (type == 0)
                throw new IllegalArgumentException("grade type " + f[2]);
            gradeTypes.put(site(f[1]).id, type);
            break;
        case "role":
            realms.get(reference(site(f[1]).id)).roles.put(f[2],
                    new HashSet<String>(Arrays.asList(f.length > 3 ? f[3].split("\\s*,\\s*") : new String[0])));
            break;
        case "member":
            Realm realm = realms.get(reference(site(f[1]).id));
            if (!users.containsKey(f[2]) || !realm.roles.containsKey(f[3]))
                throw new IllegalArgumentException("unknown user or role");
            realm.members.put(f[2], f[3]);
            break;
        default:
            throw new IllegalArgumentException("unknown record");
        }
    }

    private SiteRec site(String id) {
        SiteRec site = sites.get(id);
        if (site == null)
            throw new IllegalArgumentException("unknown site " + id);
        return site;
    }

    static String reference(String siteId) {
        return SiteService.REFERENCE_ROOT + "/" + siteId;
    }

    /** SecurityService.unlock: the super user may do anything; others as their role in the realms of the reference. */
    boolean allowed(String userId, String function, String ref) {
        // Only the user's own member role counts here. Sakai's check also grants what the .auth
        // role of those realms allows a logged-in user, and what the .anon role allows anyone.
        if (userId == null)
            return false;
        if (ADMIN.equals(userId))
            return true;
        String[] parts = ref == null ? new String[0] : ref.split("/");
        for (String realmId : new String[] { ref, parts.length > 2 ? reference(parts[2]) : null }) {
            Realm realm = realmId == null ? null : realms.get(realmId);
            String role = realm == null ? null : realm.members.get(userId);
            if (role != null && realm.roles.get(role).contains(function))
                return true;
        }
        return false;
    }

    public UserDirectoryService userDirectoryService() {
        return new Answers("UserDirectoryService")
                .on("getUser", a -> user(users.get(a[0]), a[0]))
                .on("getUserByEid", a -> user(byEid(a[0]), a[0]))
                .on("authenticate", a -> {
                    UserRec u = byEid(a[0]);
                    return u != null && u.password.equals(a[1]) ? user(u, a[0]) : null;
                })
                .as(UserDirectoryService.class);
    }

    private UserRec byEid(Object eid) {
        for (UserRec u : users.values())
            if (u.eid.equals(eid))
                return u;
        return null;
    }

    private User user(UserRec u, Object key) throws UserNotDefinedException {
        if (u == null)
            throw new UserNotDefinedException(String.valueOf(key));
        return new Answers(u.eid)
                .on("getId", a -> u.id)
                .on("getEid", a -> u.eid)
                .on("getDisplayId", a -> u.eid)
                .on("getFirstName", a -> u.first)
                .on("getLastName", a -> u.last)
                .on("getDisplayName", a -> u.first + " " + u.last)
                .on("getSortName", a -> u.last + ", " + u.first)
                .on("getEmail", a -> u.email)
                .as(User.class);
    }

    public SiteService siteService() {
        return new Answers("SiteService")
                .on("siteReference", a -> reference((String) a[0]))
                .on("getUserSiteId", a -> "~" + a[0])
                .on("getSite", a -> {
                    SiteRec s = sites.get(a[0]);
                    if (s == null)
                        throw new IdUnusedException(String.valueOf(a[0]));
                    return site(s);
                })
                .on("getSites", a -> {
                    // (selection, type or types, criteria, properties, sort, paging): ANY is every site, the other
                    // selections the sites the current user may visit; in data file order
                    String user = sessions.currentUserId();
                    // Only the selection and type arguments are read here. Criteria, properties,
                    // sort and paging are ignored, whereas Sakai's SiteService filters, sorts and
                    // pages the list by them.
                    List<Site> result = new ArrayList<Site>();
                    for (SiteRec s : sites.values())
                        if ((a[1] == null || a[1].equals(s.type)
                                || a[1] instanceof String[] && Arrays.asList((String[]) a[1]).contains(s.type))
                                && (a[0] == SiteService.SelectionType.ANY || allowed(user, "site.visit", reference(s.id))))
                            result.add(site(s));
                    return result;
                })
                .on("findGroup", a -> {
                    // a group id, or a group reference /site/<site id>/group/<group id>
                    String[] parts = ((String) a[0]).split("/");
                    String id = parts.length > 4 ? parts[4] : (String) a[0];
                    for (SiteRec s : sites.values())
                        if (s.groups.containsKey(id))
                            return group(s, id);
                    return null;
                })
                .as(SiteService.class);
    }

    private Site site(SiteRec s) {
        return new Answers(s.id)
                .on("getId", a -> s.id)
                .on("getTitle", a -> s.title)
                .on("getType", a -> s.type)
                .on("getReference", a -> reference(s.id))
                .on("getToolForCommonId", a -> {
                    for (String[] tool : s.tools)
                        if (tool[0].equals(a[0]))
                            return placement(s, tool);
                    return null;
                })
                .as(Site.class);
    }

    private Group group(SiteRec s, String id) {
        return new Answers(id)
                .on("getId", a -> id)
                .on("getTitle", a -> s.groups.get(id))
                .on("getReference", a -> reference(s.id) + "/group/" + id)
                .on("getContainingSite", a -> site(s))
                .as(Group.class);
    }

    private ToolConfiguration placement(SiteRec s, String[] tool) {
        return new Answers(tool[1])
                .on("getId", a -> tool[1])
                .on("getToolId", a -> tool[0])
                .on("getPageId", a -> tool[2])
                .on("getSiteId", a -> s.id)
                .on("getContext", a -> s.id)
                .as(ToolConfiguration.class);
    }

    public AuthzGroupService authzGroupService() {
        return new Answers("AuthzGroupService")
                .on("getAuthzGroup", a -> {
                    Realm realm = realms.get(a[0]);
                    if (realm == null)
                        throw new GroupNotDefinedException(String.valueOf(a[0]));
                    return realm(realm.copy());
                })
                .on("getUserRole", a -> {
                    Realm realm = realms.get(a[1]);
                    return realm == null ? null : realm.members.get(a[0]);
                })
                .on("allowUpdate", a -> allowed(sessions.currentUserId(), "realm.upd", (String) a[0]))
                .on("save", a -> {
                    Realm realm = Answers.state(a[0]);
                    if (!allowed(sessions.currentUserId(), "realm.upd", realm.id))
                        throw new AuthzPermissionException(sessions.currentUserId(), "realm.upd", realm.id);
                    realms.put(realm.id, realm.copy());
                    return null;
                })
                // no provided memberships: nothing to refresh
                .on("refreshUser", a -> null)
                .as(AuthzGroupService.class);
    }

    private AuthzGroup realm(Realm r) {
        // Every realm answers null for its provider group id here. addMember keeps only the user
        // and role and ignores its active and provided arguments, while Sakai's realms store both
        // with the member.
        return new Answers(r)
                .on("getId", a -> r.id)
                .on("getProviderGroupId", a -> null)
                .on("getRole", a -> r.roles.containsKey(a[0]) ? role(r, (String) a[0]) : null)
                .on("getRoles", a -> {
                    Set<Role> roles = new LinkedHashSet<Role>();
                    for (String id : r.roles.keySet())
                        roles.add(role(r, id));
                    return roles;
                })
                .on("getMember", a -> r.members.containsKey(a[0]) ? member(r, (String) a[0]) : null)
                .on("getMembers", a -> {
                    Set<Member> members = new LinkedHashSet<Member>();
                    for (String id : r.members.keySet())
                        members.add(member(r, id));
                    return members;
                })
                .on("addMember", a -> {
                    if (!r.roles.containsKey(a[1]))
                        throw new IllegalArgumentException("no role " + a[1] + " in " + r.id);
                    r.members.put((String) a[0], (String) a[1]);
                    return null;
                })
                .on("removeMember", a -> {
                    r.members.remove(a[0]);
                    return null;
                })
                .as(AuthzGroup.class);
    }

    private Role role(Realm r, String id) {
        return new Answers(id)
                .on("getId", a -> id)
                .on("isAllowed", a -> r.roles.get(id).contains(a[0]))
                .on("getAllowedFunctions", a -> new HashSet<String>(r.roles.get(id)))
                .on("allowFunction", a -> {
                    r.roles.get(id).add((String) a[0]);
                    return null;
                })
                .on("disallowFunction", a -> {
                    r.roles.get(id).remove(a[0]);
                    return null;
                })
                .as(Role.class);
    }

    private Member member(Realm r, String userId) {
        String eid = users.get(userId).eid;
        // Every member counts as active and none as provided here, whereas Sakai reports the flags
        // stored for each membership.
        return new Answers(eid)
                .on("getUserId", a -> userId)
                .on("getUserEid", a -> eid)
                .on("getUserDisplayId", a -> eid)
                .on("getRole", a -> role(r, r.members.get(userId)))
                .on("isProvided", a -> false)
                .on("isActive", a -> true)
                .as(Member.class);
    }

    public SecurityService securityService() {
        // unlock consults no pushed security advisors here, unlike Sakai's SecurityService, which
        // lets an advisor on the stack allow or deny before the realms are checked.
        return new Answers("SecurityService")
                .on("isSuperUser", a -> ADMIN.equals(a.length == 0 ? sessions.currentUserId() : a[0]))
                .on("unlock", a -> {
                    // (function, reference) for the current user, or (user id or User, function, reference)
                    if (a.length == 2)
                        return allowed(sessions.currentUserId(), (String) a[0], (String) a[1]);
                    String user = a[0] instanceof User ? ((User) a[0]).getId() : (String) a[0];
                    return allowed(user, (String) a[1], (String) a[2]);
                })
                .as(SecurityService.class);
    }

    public FunctionManager functionManager() {
        return new Answers("FunctionManager")
                .on("registerFunction", a -> {
                    functions.add((String) a[0]);
                    return null;
                })
                .as(FunctionManager.class);
    }

    /** Tools are those placed in some site; they run in no webapp here, so have no home. */
    public ActiveToolManager activeToolManager() {
        Answers.Answer tool = a -> {
            for (SiteRec s : sites.values())
                for (String[] t : s.tools)
                    if (t[0].equals(a[0]))
                        return tool(t[0]);
            return null;
        };
        return new Answers("ActiveToolManager")
                .on("getTool", tool)
                .on("getActiveTool", tool)
                .on("getCurrentPlacement", a -> sessions.bound().get(Sessions.CURRENT_PLACEMENT))
                .as(ActiveToolManager.class);
    }

    private ActiveTool tool(String id) {
        return new Answers(id)
                .on("getId", a -> id)
                .on("getTitle", a -> id)
                .on("getHome", a -> null)
                // dispatching into the tool makes the placement current for the request
                .on("include", a -> {
                    sessions.bound().put(Sessions.CURRENT_PLACEMENT, a[2]);
                    return null;
                })
                .as(ActiveTool.class);
    }

    /** References as Sakai's SiteService parses them: /site/&lt;site id&gt;[/&lt;sub type&gt;/&lt;id&gt;]. */
    public EntityManager entityManager() {
        return new Answers("EntityManager")
                .on("newReference", a -> {
                    String ref = (String) a[0];
                    String[] p = ref.split("/");
                    String container = p.length > 2 ? p[2] : null;
                    return new Answers(ref)
                            .on("getReference", b -> ref)
                            .on("getType", b -> p.length > 1 ? "sakai:" + p[1] : null)
                            .on("getSubType", b -> p.length > 4 ? p[3] : null)
                            .on("getId", b -> p.length > 4 ? p[4] : container)
                            .on("getContainer", b -> container)
                            .on("getContext", b -> container)
                            .as(Reference.class);
                })
                .as(EntityManager.class);
    }

    public GroupProvider groupProvider() {
        return new Answers("GroupProvider")
                .on("unpackId", a -> ((String) a[0]).split("\\+"))
                .as(GroupProvider.class);
    }

    /** No course management data here: every lookup the project makes finds nothing. */
    public CourseManagementService courseManagementService() {
        Answers answers = new Answers("CourseManagementService");
        for (String method : new String[] { "getSection", "getSectionMemberships", "getCourseOffering",
                "getCourseOfferingMemberships", "getCourseSet", "getCourseSetMemberships", "getEnrollments" })
            answers.on(method, a -> {
                throw new IdNotFoundException(String.valueOf(a[0]), method);
            });
        return answers.as(CourseManagementService.class);
    }
}
