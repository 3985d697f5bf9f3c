// Stands in for Sakai: the gradebook services (GradebookService, GradebookExternalAssessmentService), one
// in-memory gradebook per site that has one in the data file; its uid is the site id.
package com.quatatec.turningtool.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.sakaiproject.service.gradebook.shared.AssessmentNotFoundException;
import org.sakaiproject.service.gradebook.shared.Assignment;
import org.sakaiproject.service.gradebook.shared.AssignmentHasIllegalPointsException;
import org.sakaiproject.service.gradebook.shared.ConflictingAssignmentNameException;
import org.sakaiproject.service.gradebook.shared.ConflictingExternalIdException;
import org.sakaiproject.service.gradebook.shared.GradebookExternalAssessmentService;
import org.sakaiproject.service.gradebook.shared.GradebookNotFoundException;
import org.sakaiproject.service.gradebook.shared.GradebookService;
import org.sakaiproject.tool.gradebook.Gradebook;

public class Gradebooks {

    /** A gradebook item: a Sakai one, or an external one that a tool maintains (externalId set). */
    static final class Item {
        Long id;
        String name, externalId, appName;
        Double points;
        boolean ungraded;
        /** Scores by student user id. */
        final Map<String, String> scores = new LinkedHashMap<String, String>();
    }

    static final class Book {
        final int gradeType;
        final Map<Long, Item> items = new LinkedHashMap<Long, Item>();

        Book(int gradeType) {
            this.gradeType = gradeType;
        }
    }

    private final Directory directory;
    private final Sessions sessions;
    private final Map<String, Book> books = new LinkedHashMap<String, Book>();
    private final AtomicLong ids = new AtomicLong();

    public Gradebooks(Directory directory, Sessions sessions) {
        this.directory = directory;
        this.sessions = sessions;
        for (Map.Entry<String, Integer> site : directory.gradeTypes.entrySet())
            books.put(site.getKey(), new Book(site.getValue()));
    }

    public GradebookService gradebookService() {
        return new Answers("GradebookService")
                .on("getGradebook", a -> gradebook((String) a[0]))
                .on("isAssignmentDefined", a -> find((String) a[0], a[1]) != null)
                .on("getAssignments", a -> assignments((String) a[0]))
                .on("getAssignment", a -> assignment(item((String) a[0], a[1])))
                .on("addAssignment", a -> addAssignment((String) a[0], (Assignment) a[1]))
                .on("updateAssignment", a -> {
                    updateAssignment((String) a[0], (Long) a[1], (Assignment) a[2]);
                    return null;
                })
                .on("removeAssignment", a -> {
                    removeAssignment((Long) a[0]);
                    return null;
                })
                .on("getAssignmentScoreString", a -> score((String) a[0], a[1], (String) a[2]))
                .on("setAssignmentScoreString", a -> {
                    // (uid, item name or id, student uid, score, client service description)
                    setScore((String) a[0], a[1], (String) a[2], (String) a[3]);
                    return null;
                })
                .as(GradebookService.class);
    }

    public GradebookExternalAssessmentService gradebookExternalAssessmentService() {
        return new Answers("GradebookExternalAssessmentService")
                .on("addExternalAssessment", a -> {
                    // (uid, external id, url, title, points, due date, service description[, ungraded[, category]])
                    addExternal((String) a[0], (String) a[1], (String) a[3], (Double) a[4], (String) a[6],
                            a.length > 7 && Boolean.TRUE.equals(a[7]));
                    return null;
                })
                .on("updateExternalAssessment", a -> {
                    // (uid, external id, url, title, points, due date[, ungraded])
                    updateExternal((String) a[0], (String) a[1], (String) a[3], (Double) a[4],
                            a.length > 6 && Boolean.TRUE.equals(a[6]));
                    return null;
                })
                .on("removeExternalAssessment", a -> {
                    removeExternal((String) a[0], (String) a[1]);
                    return null;
                })
                .on("updateExternalAssessmentScore", a -> {
                    setExternalScores((String) a[0], (String) a[1], Collections.singletonMap((String) a[2], (String) a[3]));
                    return null;
                })
                .on("updateExternalAssessmentScoresString", a -> {
                    @SuppressWarnings("unchecked")
                    Map<String, String> scores = (Map<String, String>) a[2];
                    setExternalScores((String) a[0], (String) a[1], scores);
                    return null;
                })
                .as(GradebookExternalAssessmentService.class);
    }

    private Book book(String uid) {
        Book book = books.get(uid);
        if (book == null)
            throw new GradebookNotFoundException("There is no gradebook with uid " + uid);
        return book;
    }

    /** The current user must hold the function in the gradebook's site, as Sakai's gradebook checks. */
    private void require(String uid, String function) {
        String user = sessions.currentUserId();
        if (!directory.allowed(user, function, Directory.reference(uid)))
            throw new SecurityException("User " + user + " may not " + function + " in gradebook " + uid);
    }

    private Gradebook gradebook(String uid) {
        // Only the uid and grade type are set on the Gradebook returned here. Each call builds a
        // new object, while Sakai returns the stored gradebook with its id and other settings.
        Gradebook gradebook = new Gradebook(uid);
        gradebook.setGrade_type(book(uid).gradeType);
        return gradebook;
    }

    /** The item with that name (String) or id (Long), or null. */
    private synchronized Item find(String uid, Object nameOrId) {
        for (Item item : book(uid).items.values())
            if (nameOrId.equals(nameOrId instanceof Long ? item.id : item.name))
                return item;
        return null;
    }

    private Item item(String uid, Object nameOrId) {
        Item item = find(uid, nameOrId);
        if (item == null)
            throw new AssessmentNotFoundException("No gradebook item " + nameOrId + " in gradebook " + uid);
        return item;
    }

    private synchronized Item external(String uid, String externalId) {
        for (Item item : book(uid).items.values())
            if (externalId.equals(item.externalId))
                return item;
        throw new AssessmentNotFoundException("No external assessment " + externalId + " in gradebook " + uid);
    }

    private static Assignment assignment(Item item) {
        Assignment a = new Assignment();
        a.setId(item.id);
        a.setName(item.name);
        a.setPoints(item.points);
        a.setUngraded(item.ungraded);
        a.setExternallyMaintained(item.externalId != null);
        a.setExternalId(item.externalId);
        a.setExternalAppName(item.appName);
        return a;
    }

    private synchronized List<Assignment> assignments(String uid) {
        List<Assignment> result = new ArrayList<Assignment>();
        for (Item item : book(uid).items.values())
            result.add(assignment(item));
        return result;
    }

    private void checkName(String uid, String name, Item self) {
        Item other = find(uid, name);
        if (other != null && other != self)
            throw new ConflictingAssignmentNameException("Gradebook " + uid + " already has an item " + name);
    }

    private static void checkPoints(Double points, boolean ungraded) {
        if (!ungraded && (points == null || points <= 0))
            throw new AssignmentHasIllegalPointsException("Points must be more than 0: " + points);
    }

    private synchronized Long add(String uid, String name, Double points, boolean ungraded, String externalId,
            String appName) {
        Book book = book(uid);
        checkName(uid, name, null);
        checkPoints(points, ungraded);
        Item item = new Item();
        item.id = ids.incrementAndGet();
        item.name = name;
        item.points = ungraded ? null : points;
        item.ungraded = ungraded;
        item.externalId = externalId;
        item.appName = appName;
        book.items.put(item.id, item);
        return item.id;
    }

    private Long addAssignment(String uid, Assignment a) {
        require(uid, "gradebook.editAssignments");
        return add(uid, a.getName(), a.getPoints(), a.getUngraded(), null, null);
    }

    private synchronized void updateAssignment(String uid, Long id, Assignment a) {
        require(uid, "gradebook.editAssignments");
        Item item = item(uid, id);
        checkName(uid, a.getName(), item);
        checkPoints(a.getPoints(), a.getUngraded());
        item.name = a.getName();
        item.points = a.getPoints();
    }

    private synchronized void removeAssignment(Long id) {
        for (Map.Entry<String, Book> book : books.entrySet())
            if (book.getValue().items.containsKey(id)) {
                require(book.getKey(), "gradebook.editAssignments");
                book.getValue().items.remove(id);
                return;
            }
        throw new AssessmentNotFoundException("No gradebook item " + id);
    }

    private synchronized String score(String uid, Object nameOrId, String student) {
        return item(uid, nameOrId).scores.get(student);
    }

    private synchronized void setScore(String uid, Object nameOrId, String student, String score) {
        require(uid, "gradebook.gradeAll");
        Item item = item(uid, nameOrId);
        if (item.externalId != null)
            throw new SecurityException("Item " + nameOrId + " is maintained by " + item.appName);
        put(item, student, score);
    }

    private static void put(Item item, String student, String score) {
        if (score == null || score.trim().isEmpty())
            item.scores.remove(student);
        else
            item.scores.put(student, score.trim());
    }

    /**
     * Only the title, points, app name, ungraded flag and external id are kept. The link, due date
     * and category arguments are dropped here, while Sakai's external assessment service stores
     * them with the item.
     */
    private synchronized void addExternal(String uid, String externalId, String title, Double points,
            String appName, boolean ungraded) {
        for (Item item : book(uid).items.values())
            if (externalId.equals(item.externalId))
                throw new ConflictingExternalIdException("Gradebook " + uid + " already has " + externalId);
        add(uid, title, points, ungraded, externalId, appName);
    }

    private synchronized void updateExternal(String uid, String externalId, String title, Double points,
            boolean ungraded) {
        Item item = external(uid, externalId);
        checkName(uid, title, item);
        checkPoints(points, ungraded);
        item.name = title;
        item.points = ungraded ? null : points;
        item.ungraded = ungraded;
    }

    private synchronized void removeExternal(String uid, String externalId) {
        book(uid).items.remove(external(uid, externalId).id);
    }

    private synchronized void setExternalScores(String uid, String externalId, Map<String, String> scores) {
        Item item = external(uid, externalId);
        for (Map.Entry<String, String> score : scores.entrySet())
            put(item, score.getKey(), score.getValue());
    }
}
