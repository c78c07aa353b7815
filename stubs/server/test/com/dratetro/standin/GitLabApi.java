// Stand-in for the GitLab issues API (v4) that the crash reporter calls (GitLabIssueProvider,
// GitLabAttachmentCreator, GitLabIssueCreator, GitLabIssueUpdater): search issues by label and text,
// upload a file, create an issue and reopen or close one. Issues and uploads are kept in memory.
package com.dratetro.standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dratetro.standin.GuideStore.num;
import static com.dratetro.standin.GuideStore.str;
import static com.dratetro.standin.UnifiedBackend.mapOf;

/**
 * Keeps issues per project in insertion order and serves every call under one lock; an issue's iid
 * counts from 1 within its project, while issue ids and upload names draw on one counter shared by
 * all projects. Nothing is persisted, so a restart loses all issues and uploads.
 */
final class GitLabApi {

    private static final Pattern PATH = Pattern.compile("^/projects/(\\d+)/(issues|uploads)(?:/(\\d+))?$");

    private final List<Object> tokens;
    private final String base;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, List<Map<String, Object>>> issues = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new LinkedHashMap<>();

    GitLabApi(List<Object> tokens, String base) {
        this.tokens = tokens;
        this.base = base;
    }

    /** Answers a request to a path below the API base, e.g. "/projects/165/issues". */
    synchronized UnifiedBackend.Reply handle(String method, String path, String query, String token, String contentType, byte[] body) {
        if (token == null || !tokens.contains(token)) return UnifiedBackend.Reply.json(401, mapOf("message", "401 Unauthorized"));
        Matcher m = PATH.matcher(path);
        if (!m.matches()) return UnifiedBackend.Reply.json(404, mapOf("message", "404 Not Found"));
        long project = Long.parseLong(m.group(1));
        List<Map<String, Object>> list = issues.computeIfAbsent(project, p -> new ArrayList<>());
        try {
            if (m.group(2).equals("uploads") && method.equals("POST")) return upload(project, contentType, body);
            if (m.group(3) == null && method.equals("GET")) return UnifiedBackend.Reply.json(200, search(list, query));
            if (m.group(3) == null && method.equals("POST")) return UnifiedBackend.Reply.json(201, create(project, list, json(body)));
            for (Map<String, Object> issue : list) {
                if (num(issue.get("iid")) != Long.parseLong(m.group(3))) continue;
                if (method.equals("GET")) return UnifiedBackend.Reply.json(200, issue);
                if (method.equals("PUT")) return UnifiedBackend.Reply.json(200, update(issue, json(body)));
            }
            return UnifiedBackend.Reply.json(404, mapOf("message", "404 Issue Not Found"));
        } catch (IllegalArgumentException e) {
            return UnifiedBackend.Reply.json(400, mapOf("message", e.getMessage()));
        }
    }

    private static Map<String, Object> json(byte[] body) {
        return Json.object(Json.parse(new String(body, StandardCharsets.UTF_8)));
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Issues carrying every label asked for whose title or description contains the search text. */
    private List<Object> search(List<Map<String, Object>> list, String queryString) {
        Map<String, String> q = query(queryString);
        List<String> labels = q.containsKey("labels") ? Arrays.asList(q.get("labels").split(",")) : new ArrayList<>();
        String text = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> issue : list) {
            String haystack = (issue.get("title") + " " + issue.get("description")).toLowerCase(Locale.ROOT);
            // Every match comes back in one answer, newest first, with no pagination as GitLab
            // has; state=all matches nothing here, since only opened or closed is stored, and the
            // labels None or Any are taken as literal label names, unlike GitLab.
            if (Json.list(issue.get("labels")).containsAll(labels) && haystack.contains(text)
                    && (!q.containsKey("state") || q.get("state").equals(issue.get("state")))) found.add(0, issue);
        }
        return found;
    }

    private static List<Object> labels(Object value) {
        if (value instanceof List) return new ArrayList<>(Json.list(value));
        List<Object> labels = new ArrayList<>();
        if (value != null) for (String label : str(value).split(",")) if (!label.trim().isEmpty()) labels.add(label.trim());
        return labels;
    }

    private Map<String, Object> create(long project, List<Map<String, Object>> list, Map<String, Object> request) {
        if (str(request.get("title")) == null || str(request.get("title")).isEmpty()) throw new IllegalArgumentException("title is missing");
        long iid = list.size() + 1;
        String now = UnifiedBackend.iso(Instant.now());
        Map<String, Object> issue = mapOf("id", ids.incrementAndGet(), "iid", iid, "project_id", project, "title", request.get("title"),
                "description", request.get("description"), "state", "opened", "labels", labels(request.get("labels")),
                "created_at", now, "updated_at", now, "web_url", base + "projects/" + project + "/issues/" + iid);
        list.add(issue);
        return issue;
    }

    private Map<String, Object> update(Map<String, Object> issue, Map<String, Object> request) {
        for (String field : new String[]{"title", "description"}) if (request.get(field) != null) issue.put(field, request.get(field));
        if (request.get("labels") != null) issue.put("labels", labels(request.get("labels")));
        if ("reopen".equals(request.get("state_event"))) issue.put("state", "opened");
        if ("close".equals(request.get("state_event"))) issue.put("state", "closed");
        issue.put("updated_at", UnifiedBackend.iso(Instant.now()));
        return issue;
    }

    /** Keeps the multipart part named "file" and answers with its links. */
    private UnifiedBackend.Reply upload(long project, String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new IllegalArgumentException("not a multipart upload");
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, delimiter, 0); start >= 0; ) {
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, Math.max(0, headerEnd - start), StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"file\"(?:;\\s*filename=\"([^\"]*)\")?").matcher(headers);
            if (headerEnd > 0 && headerEnd < next && name.find()) {
                String filename = name.group(1) == null ? "file" : name.group(1);
                byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                String secret = Long.toHexString(ids.incrementAndGet() * 0x9E3779B97F4A7C15L);
                String url = "/uploads/" + secret + "/" + filename;
                uploads.put(secret + "/" + filename, data);
                return UnifiedBackend.Reply.json(201, mapOf("alt", filename, "url", url,
                        "full_path", "/-/project/" + project + url, "markdown", "[" + filename + "](" + url + ")"));
            }
            start = next;
        }
        throw new IllegalArgumentException("file is missing");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
