/*
 * Stand-in for the GitHub, GitLab, Bitbucket (Cloud and Server) and Azure DevOps REST APIs. It is not
 * any of those services: it answers only the calls this project's upload goals make, so that the goals
 * can be run where the real services cannot be reached. All state is kept in memory and is lost when
 * the program stops. Every answer is computed from what was sent: created items get the next id and
 * appear in later lists, deletes remove them, updates change them.
 *
 * Start: StandInServer PORT (serves http://localhost:PORT).
 */
package com.sylador.pitest.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    // Path prefixes of each service; group 1 is whatever comes before (a context path such as /2.0,
    // /api/v4 or /rest), so any base URL on this host works.
    private static final String GH = "(.*)/repos/([^/]+)/([^/]+)";
    private static final String GL = "(.*)/projects/([^/]+)/merge_requests/(\\d+)";
    private static final String BBC = "(.*)/repositories/([^/]+)/([^/]+)/pullrequests/(\\d+)/comments";
    private static final String BBC_REPORT = "(.*)/repositories/([^/]+)/([^/]+)/commit/([^/]+)/reports/([^/]+)";
    private static final String BBS = "(.*)/api/1.0/projects/([^/]+)/repos/([^/]+)/pull-requests/(\\d+)";
    private static final String BBS_REPORT = "(.*)/insights/latest/projects/([^/]+)/repos/([^/]+)/commits/([^/]+)/reports/([^/]+)";
    private static final String AZ = "(.*)/_apis/git/repositories/([^/]+)/pullRequests/(\\d+)/threads";

    /** Lists of created items, keyed by the path of the list. */
    private final Map<String, List<ObjectNode>> lists = new HashMap<>();
    /** Single items (check runs, reports), keyed by their own path. */
    private final Map<String, ObjectNode> items = new HashMap<>();
    /** Ids given to things named by a path (repositories, merge requests). */
    private final Map<String, Long> named = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private long nextId = 1;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: StandInServer PORT");
            System.exit(1);
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new StandInServer()::handle);
        server.start();
        System.out.println("Stand-in for GitHub, GitLab, Bitbucket and Azure DevOps listening on http://localhost:" + port);
    }

    StandInServer() {
        github();
        gitlab();
        bitbucketCloud();
        bitbucketServer();
        azure();
    }

    // ---------------------------------------------------------------- GitHub

    private void github() {
        // Any owner and repository name is answered as an existing public repository owned by a
        // user, whereas GitHub answers 404 for a repository that does not exist.
        on("GET", GH, r -> ok(repository(r)));

        // Every issue number is answered as an open pull request with a generated title, whereas
        // GitHub returns the real issue and 404 for a number that does not exist.
        on("GET", GH + "/issues/(\\d+)", r -> {
            String repoUrl = r.base + r.g(1) + "/repos/" + r.g(2) + "/" + r.g(3);
            ObjectNode issue = obj().put("id", idFor(r.path)).put("number", Integer.parseInt(r.g(4)))
                    .put("title", "Pull request #" + r.g(4)).put("state", "open")
                    .put("url", r.base + r.path).put("comments_url", r.base + r.path + "/comments")
                    .put("repository_url", repoUrl).put("comments", list(r.path + "/comments").size());
            issue.putObject("pull_request").put("url", repoUrl + "/pulls/" + r.g(4));
            return ok(issue);
        });

        on("GET", GH + "/issues/(\\d+)/comments", r -> ok(array(list(r.path))));

        on("POST", GH + "/issues/(\\d+)/comments", r -> {
            long id = nextId++;
            String now = now();
            String url = r.base + r.g(1) + "/repos/" + r.g(2) + "/" + r.g(3) + "/issues/comments/" + id;
            ObjectNode comment = obj().put("id", id).put("body", r.json().path("body").asText())
                    .put("url", url).put("issue_url", r.base + r.path.substring(0, r.path.length() - "/comments".length()))
                    .put("created_at", now).put("updated_at", now);
            // Every comment is credited to one fixed login, whereas GitHub credits the user the
            // request authenticated as.
            comment.putObject("user").put("login", "stand-in").put("id", 1);
            list(r.path).add(comment);
            return reply(201, comment);
        });

        on("DELETE", GH + "/issues/comments/(\\d+)", r -> {
            String issues = r.g(1) + "/repos/" + r.g(2) + "/" + r.g(3) + "/issues/";
            for (Map.Entry<String, List<ObjectNode>> each : lists.entrySet()) {
                if (each.getKey().startsWith(issues) && each.getKey().endsWith("/comments")
                        && each.getValue().removeIf(c -> c.path("id").asText().equals(r.g(4)))) {
                    return reply(204, null);
                }
            }
            return notFound();
        });

        on("POST", GH + "/check-runs", r -> {
            long id = nextId++;
            ObjectNode run = obj().put("id", id).put("url", r.base + r.path + "/" + id)
                    .put("status", "queued").put("started_at", now());
            updateCheckRun(run, r.json());
            items.put(r.path + "/" + id, run);
            return reply(201, run);
        });

        on("PATCH", GH + "/check-runs/(\\d+)", r -> {
            ObjectNode run = items.get(r.path);
            if (run == null) {
                return notFound();
            }
            updateCheckRun(run, r.json());
            return ok(run);
        });

        on("GET", GH + "/check-runs/(\\d+)", r -> items.containsKey(r.path) ? ok(items.get(r.path)) : notFound());

        // GitHub App sign-in: any caller is granted a token.
        on("GET", "(.*)/app/installations", r -> {
            ArrayNode installations = JSON.createArrayNode();
            installations.addObject().put("id", 1).put("access_tokens_url", r.base + r.path + "/1/access_tokens")
                    .putObject("account").put("login", "stand-in");
            return ok(installations);
        });

        on("POST", "(.*)/app/installations/(\\d+)/access_tokens", r -> reply(201, obj()
                .put("token", "ghs_" + UUID.randomUUID().toString().replace("-", ""))
                .put("expires_at", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString())));
    }

    private ObjectNode repository(Request r) {
        String owner = decode(r.g(2));
        String name = decode(r.g(3));
        ObjectNode repo = obj().put("id", idFor(r.g(1) + "/repos/" + r.g(2) + "/" + r.g(3)))
                .put("name", name).put("full_name", owner + "/" + name)
                .put("url", r.base + r.g(1) + "/repos/" + r.g(2) + "/" + r.g(3))
                .put("html_url", r.base + "/" + r.g(2) + "/" + r.g(3)).put("private", false);
        repo.putObject("owner").put("login", owner).put("id", idFor("owner " + owner)).put("type", "User");
        return repo;
    }

    /**
     * Sets the sent fields on the run. Output annotations are added to those already sent, as GitHub
     * does.
     */
    private void updateCheckRun(ObjectNode run, JsonNode update) {
        update.fields().forEachRemaining(f -> {
            if (!f.getKey().equals("output")) {
                run.set(f.getKey(), f.getValue());
            }
        });
        JsonNode sent = update.path("output");
        if (sent.isObject()) {
            ObjectNode output = run.has("output") ? (ObjectNode) run.get("output") : run.putObject("output");
            ArrayNode annotations = output.has("annotations") ? (ArrayNode) output.get("annotations") : output.putArray("annotations");
            sent.fields().forEachRemaining(f -> {
                if (f.getKey().equals("annotations")) {
                    annotations.addAll((ArrayNode) f.getValue());
                } else {
                    output.set(f.getKey(), f.getValue());
                }
            });
            output.put("annotations_count", annotations.size());
        }
        if ("completed".equals(run.path("status").asText()) && !run.has("completed_at")) {
            run.put("completed_at", now());
        }
    }

    // ---------------------------------------------------------------- GitLab

    private void gitlab() {
        // Any project and merge request number is answered as an open merge request. Its commit
        // hashes are SHA-1 digests of the merge request path rather than commits of a repository,
        // though the same path always gives the same hashes.
        on("GET", GL, r -> ok(mergeRequest(r)));

        on("GET", GL + "/discussions", r -> {
            List<ObjectNode> all = list(r.path);
            int perPage = Integer.parseInt(r.query.getOrDefault("per_page", "20"));
            int page = Integer.parseInt(r.query.getOrDefault("page", "1"));
            int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
            Reply reply = ok(array(all.subList(Math.min(all.size(), (page - 1) * perPage), Math.min(all.size(), page * perPage))));
            reply.headers.put("X-Page", "" + page);
            reply.headers.put("X-Per-Page", "" + perPage);
            reply.headers.put("X-Total", "" + all.size());
            reply.headers.put("X-Total-Pages", "" + pages);
            reply.headers.put("X-Next-Page", page < pages ? "" + (page + 1) : "");
            reply.headers.put("X-Prev-Page", page > 1 ? "" + (page - 1) : "");
            return reply;
        });

        on("POST", GL + "/discussions", r -> {
            Map<String, String> form = r.form();
            ObjectNode note = note(r, form.get("body"));
            if (form.containsKey("position[position_type]")) {
                ObjectNode position = note.put("type", "DiffNote").put("resolvable", true).put("resolved", false)
                        .putObject("position");
                form.forEach((k, v) -> {
                    if (k.startsWith("position[")) {
                        String field = k.substring("position[".length(), k.length() - 1);
                        if (field.endsWith("_line")) {
                            position.put(field, Integer.parseInt(v));
                        } else {
                            position.put(field, v);
                        }
                    }
                });
            }
            ObjectNode discussion = discussion(r.path, note, false);
            return reply(201, discussion);
        });

        on("PUT", GL + "/discussions/([^/]+)", r -> {
            String id = decode(r.g(4));
            ObjectNode discussion = find(parent(r.path), "id", id);
            if (discussion == null) {
                return notFound();
            }
            boolean resolved = Boolean.parseBoolean(r.form().get("resolved"));
            for (JsonNode note : discussion.get("notes")) {
                if (note.path("resolvable").asBoolean()) {
                    ((ObjectNode) note).put("resolved", resolved);
                }
            }
            return ok(discussion);
        });

        // A note on the merge request is also listed as a discussion of its own, as GitLab does.
        on("POST", GL + "/notes", r -> {
            ObjectNode note = note(r, r.form().get("body"));
            discussion(parent(r.path) + "/discussions", note, true);
            return reply(201, note);
        });
    }

    private ObjectNode mergeRequest(Request r) {
        String mr = r.g(1) + "/projects/" + r.g(2) + "/merge_requests/" + r.g(3);
        ObjectNode json = obj().put("id", idFor(mr)).put("iid", Integer.parseInt(r.g(3)))
                .put("project_id", idFor(r.g(1) + "/projects/" + r.g(2)))
                .put("title", "Merge request !" + r.g(3)).put("state", "opened")
                .put("web_url", r.base + "/" + decode(r.g(2)) + "/-/merge_requests/" + r.g(3));
        json.put("sha", sha1(mr + " head"));
        json.putObject("diff_refs").put("base_sha", sha1(mr + " base")).put("head_sha", sha1(mr + " head"))
                .put("start_sha", sha1(mr + " start"));
        return json;
    }

    private ObjectNode note(Request r, String body) {
        String mr = r.g(1) + "/projects/" + r.g(2) + "/merge_requests/" + r.g(3);
        String now = now();
        ObjectNode note = obj().put("id", nextId++).put("body", body).put("created_at", now).put("updated_at", now)
                .put("system", false).put("noteable_id", idFor(mr)).put("noteable_type", "MergeRequest")
                .put("noteable_iid", Integer.parseInt(r.g(3))).put("resolvable", false);
        // Notes always carry one fixed author, whereas GitLab records the authenticated user.
        note.putObject("author").put("id", 1).put("username", "stand-in").put("name", "Stand-in");
        return note;
    }

    private ObjectNode discussion(String listPath, ObjectNode note, boolean individual) {
        ObjectNode discussion = obj().put("id", sha1("discussion " + nextId++)).put("individual_note", individual);
        discussion.putArray("notes").add(note);
        list(listPath).add(discussion);
        return discussion;
    }

    // ---------------------------------------------------------------- Bitbucket Cloud

    private void bitbucketCloud() {
        on("GET", BBC, r -> {
            String q = r.query.getOrDefault("q", "");
            // Only a "deleted = true" or "deleted = false" term in q is understood and every other
            // term is ignored, whereas Bitbucket Cloud filters on its whole query language.
            Matcher deleted = Pattern.compile("deleted\\s*=\\s*(true|false)").matcher(q);
            List<ObjectNode> all = new ArrayList<>(list(r.path));
            if (deleted.find()) {
                boolean wanted = Boolean.parseBoolean(deleted.group(1));
                all.removeIf(c -> c.path("deleted").asBoolean() != wanted);
            }
            int pagelen = Integer.parseInt(r.query.getOrDefault("pagelen", "10"));
            int page = Integer.parseInt(r.query.getOrDefault("page", "1"));
            ObjectNode json = obj().put("pagelen", pagelen).put("page", page).put("size", all.size());
            json.set("values", array(all.subList(Math.min(all.size(), (page - 1) * pagelen), Math.min(all.size(), page * pagelen))));
            if (page * pagelen < all.size()) {
                Map<String, String> next = new LinkedHashMap<>(r.query);
                next.put("page", "" + (page + 1));
                json.put("next", r.base + r.path + "?" + encode(next));
            }
            return ok(json);
        });

        on("POST", BBC, r -> {
            ObjectNode comment = withoutNulls(r.json());
            long id = nextId++;
            comment.put("id", id).put("deleted", false).put("created_on", now()).put("type", "pullrequest_comment");
            ((ObjectNode) comment.with("content")).put("markup", "markdown");
            comment.putObject("links").putObject("self").put("href", r.base + r.path + "/" + id);
            list(r.path).add(comment);
            return reply(201, comment);
        });

        // Bitbucket keeps deleted comments, flagged deleted.
        on("DELETE", BBC + "/(\\d+)", r -> {
            ObjectNode comment = find(parent(r.path), "id", r.g(5));
            if (comment == null || comment.path("deleted").asBoolean()) {
                return notFound();
            }
            comment.put("deleted", true);
            return reply(204, null);
        });

        on("PUT", BBC_REPORT, r -> {
            ObjectNode report = withoutNulls(r.json());
            ObjectNode old = items.get(r.path);
            report.put("uuid", old != null ? old.get("uuid").asText() : "{" + UUID.randomUUID() + "}")
                    .put("external_id", decode(r.g(5))).put("created_on", now());
            items.put(r.path, report);
            return ok(report);
        });

        on("GET", BBC_REPORT, r -> items.containsKey(r.path) ? ok(items.get(r.path)) : notFound());

        on("DELETE", BBC_REPORT, r -> deleteReport(r.path));

        on("POST", BBC_REPORT + "/annotations", r -> {
            if (!items.containsKey(parent(r.path))) {
                return notFound();
            }
            List<ObjectNode> annotations = list(r.path);
            ArrayNode added = JSON.createArrayNode();
            for (JsonNode each : r.json()) {
                ObjectNode annotation = withoutNulls(each).put("uuid", "{" + UUID.randomUUID() + "}");
                annotations.removeIf(a -> a.has("external_id") && a.get("external_id").equals(annotation.get("external_id")));
                annotations.add(annotation);
                added.add(annotation);
            }
            return ok(added);
        });

        // All annotations come back in one page whatever page or pagelen is asked for, whereas
        // Bitbucket Cloud pages them.
        on("GET", BBC_REPORT + "/annotations", r -> {
            if (!items.containsKey(parent(r.path))) {
                return notFound();
            }
            List<ObjectNode> annotations = list(r.path);
            ObjectNode json = obj().put("size", annotations.size()).put("page", 1).put("pagelen", annotations.size());
            json.set("values", array(annotations));
            return ok(json);
        });
    }

    // ---------------------------------------------------------------- Bitbucket Server

    private void bitbucketServer() {
        on("GET", BBS + "/activities", r -> {
            List<ObjectNode> comments = list(parent(r.path) + "/comments");
            int start = Integer.parseInt(r.query.getOrDefault("start", "0"));
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "25"));
            int end = Math.min(comments.size(), start + limit);
            ArrayNode values = JSON.createArrayNode();
            for (ObjectNode comment : comments.subList(Math.min(start, end), end)) {
                ObjectNode activity = values.addObject().put("id", comment.get("id").asLong()).put("action", "COMMENTED");
                activity.set("comment", comment);
                if (comment.has("anchor")) {
                    activity.set("commentAnchor", comment.get("anchor"));
                }
            }
            ObjectNode json = obj().put("size", values.size()).put("limit", limit).put("start", start)
                    .put("isLastPage", end >= comments.size());
            json.set("values", values);
            if (end < comments.size()) {
                json.put("nextPageStart", end);
            }
            return ok(json);
        });

        on("POST", BBS + "/comments", r -> {
            ObjectNode comment = withoutNulls(r.json());
            long now = System.currentTimeMillis();
            comment.put("id", nextId++).put("version", 0).put("state", "OPEN")
                    .put("createdDate", now).put("updatedDate", now);
            if (!comment.has("threadResolved")) {
                comment.put("threadResolved", false);
            }
            // The author is always one fixed name, whereas Bitbucket Server records the
            // authenticated user.
            comment.putObject("author").put("name", "stand-in");
            list(r.path).add(comment);
            return reply(201, comment);
        });

        on("PUT", BBS + "/comments/(\\d+)", r -> {
            ObjectNode comment = find(parent(r.path), "id", r.g(5));
            if (comment == null) {
                return notFound();
            }
            JsonNode update = withoutNulls(r.json());
            if (update.path("version").asInt(-1) != comment.get("version").asInt()) {
                return conflict(comment);
            }
            for (String field : List.of("text", "severity", "threadResolved", "state")) {
                if (update.has(field)) {
                    comment.set(field, update.get(field));
                }
            }
            if (update.has("threadResolved")) {
                comment.put("state", update.get("threadResolved").asBoolean() ? "RESOLVED" : "OPEN");
            }
            comment.put("version", comment.get("version").asInt() + 1).put("updatedDate", System.currentTimeMillis());
            return ok(comment);
        });

        on("DELETE", BBS + "/comments/(\\d+)", r -> {
            List<ObjectNode> comments = list(parent(r.path));
            ObjectNode comment = find(parent(r.path), "id", r.g(5));
            if (comment == null) {
                return notFound();
            }
            if (!r.query.getOrDefault("version", "").equals(comment.get("version").asText())) {
                return conflict(comment);
            }
            comments.remove(comment);
            return reply(204, null);
        });

        on("PUT", BBS_REPORT, r -> {
            ObjectNode report = withoutNulls(r.json());
            report.put("key", decode(r.g(5))).put("createdDate", System.currentTimeMillis());
            items.put(r.path, report);
            return ok(report);
        });

        on("GET", BBS_REPORT, r -> items.containsKey(r.path) ? ok(items.get(r.path)) : notFound());

        on("DELETE", BBS_REPORT, r -> deleteReport(r.path));

        on("POST", BBS_REPORT + "/annotations", r -> {
            if (!items.containsKey(parent(r.path))) {
                return notFound();
            }
            for (JsonNode each : r.json().path("annotations")) {
                list(r.path).add(withoutNulls(each).put("reportKey", decode(r.g(5))));
            }
            return reply(204, null);
        });

        on("GET", BBS_REPORT + "/annotations", r -> {
            if (!items.containsKey(parent(r.path))) {
                return notFound();
            }
            ObjectNode json = obj().put("totalCount", list(r.path).size());
            json.set("annotations", array(list(r.path)));
            return ok(json);
        });
    }

    private Reply deleteReport(String path) {
        lists.remove(path + "/annotations");
        return items.remove(path) != null ? reply(204, null) : notFound();
    }

    // ---------------------------------------------------------------- Azure DevOps

    private void azure() {
        on("GET", AZ, r -> {
            ObjectNode json = obj().put("count", list(r.path).size());
            json.set("value", array(list(r.path)));
            return ok(json);
        });

        on("POST", AZ, r -> {
            ObjectNode thread = withoutNulls(r.json());
            String now = now();
            // The status is set to active whatever status was sent, whereas Azure DevOps keeps the
            // status given when a thread is created.
            thread.put("id", nextId++).put("status", "active").put("isDeleted", false)
                    .put("publishedDate", now).put("lastUpdatedDate", now);
            int commentId = 1;
            for (JsonNode each : thread.withArray("comments")) {
                ((ObjectNode) each).put("id", commentId++).put("parentCommentId", 0).put("commentType", "text")
                        .put("isDeleted", false).put("publishedDate", now);
            }
            list(r.path).add(thread);
            return ok(thread);
        });

        // The comment is marked deleted; a thread whose comments are all deleted is deleted too.
        on("DELETE", AZ + "/(\\d+)/comments/(\\d+)", r -> {
            ObjectNode thread = find(parent(parent(parent(r.path))), "id", r.g(4));
            ObjectNode comment = thread == null ? null : findIn(thread.withArray("comments"), "id", r.g(5));
            if (comment == null || comment.path("isDeleted").asBoolean()) {
                return notFound();
            }
            comment.put("isDeleted", true);
            boolean all = true;
            for (JsonNode each : thread.get("comments")) {
                all &= each.path("isDeleted").asBoolean();
            }
            thread.put("isDeleted", all);
            return reply(200, null);
        });
    }

    // ---------------------------------------------------------------- plumbing

    private interface Handler {
        Reply handle(Request request) throws IOException;
    }

    private record Route(String method, Pattern pattern, Handler handler) {
    }

    private record Reply(int status, JsonNode body, Map<String, String> headers) {
    }

    private record Request(String path, Matcher matcher, Map<String, String> query, byte[] body, String base) {
        /** Group 0 is the whole path. */
        String g(int group) {
            return matcher.group(group);
        }

        JsonNode json() throws IOException {
            return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
        }

        Map<String, String> form() {
            return parseQuery(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void on(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    /**
     * No route reads the Authorization header, so any credentials, or none, are accepted, whereas
     * each real service answers 401 without valid ones. Requests are handled one at a time because
     * the method is synchronized. An X-HTTP-Method-Override header replaces the method, so a POST
     * carrying PATCH reaches the PATCH route.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Every link in a reply is built from the Host header the client sent, so it points back
        // at this server rather than at the real service.
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Reply reply = null;
        try {
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(method) && m.matches()) {
                    reply = route.handler.handle(new Request(path, m, parseQuery(exchange.getRequestURI().getRawQuery()), body, base));
                    break;
                }
            }
            // A call with no matching route gets 404 and is logged, even where the real service
            // would answer it.
            if (reply == null) {
                System.err.println("No stand-in for " + method + " " + path);
                reply = notFound();
            }
        } catch (RuntimeException | IOException ex) {
            ex.printStackTrace();
            reply = reply(400, obj().put("message", String.valueOf(ex.getMessage())));
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + reply.status);

        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = JSON.writeValueAsBytes(reply.body);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static Reply reply(int status, JsonNode body) {
        return new Reply(status, body, new LinkedHashMap<>());
    }

    private static Reply ok(JsonNode body) {
        return reply(200, body);
    }

    private static Reply notFound() {
        return reply(404, obj().put("message", "Not Found"));
    }

    private static Reply conflict(ObjectNode current) {
        ObjectNode json = obj();
        json.putArray("errors").addObject().put("message", "Version does not match; current version is "
                + current.get("version").asInt());
        return reply(409, json);
    }

    private List<ObjectNode> list(String path) {
        return lists.computeIfAbsent(path, k -> new ArrayList<>());
    }

    private ObjectNode find(String listPath, String field, String value) {
        for (ObjectNode each : list(listPath)) {
            if (each.path(field).asText().equals(value)) {
                return each;
            }
        }
        return null;
    }

    private static ObjectNode findIn(ArrayNode array, String field, String value) {
        for (JsonNode each : array) {
            if (each.path(field).asText().equals(value)) {
                return (ObjectNode) each;
            }
        }
        return null;
    }

    /**
     * Ids come from the order of first requests, using one counter shared with comments, notes and
     * runs, so they never match the service's own ids. For example, the first repository fetched
     * gets 1, its owner gets 2, and a comment posted afterwards gets 3.
     */
    private long idFor(String name) {
        return named.computeIfAbsent(name, k -> nextId++);
    }

    private static String parent(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    private static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    private static ArrayNode array(List<ObjectNode> nodes) {
        return JSON.createArrayNode().addAll(nodes);
    }

    /** A copy of what was sent, with null fields dropped at every level. */
    private static ObjectNode withoutNulls(JsonNode sent) {
        ObjectNode copy = sent.isObject() ? ((ObjectNode) sent).deepCopy() : obj();
        dropNulls(copy);
        return copy;
    }

    private static void dropNulls(JsonNode node) {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                if (fields.next().getValue().isNull()) {
                    fields.remove();
                }
            }
        }
        node.forEach(StandInServer::dropNulls);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String sha1(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        params.forEach((k, v) -> query.append(query.length() == 0 ? "" : "&")
                .append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return query.toString();
    }
}
