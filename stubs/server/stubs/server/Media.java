// Stand-in for the ImageTalk backend API, for local runs and tests; photos and their bytes, albums, comments, likes, forwards, reports, covers, voice notes.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONException;
import org.json.JSONObject;
import stubs.server.ApiServer.ApiError;
import stubs.server.ApiServer.Binary;
import stubs.server.Store.Album;
import stubs.server.Store.Audio;
import stubs.server.Store.Comment;
import stubs.server.Store.Obj;
import stubs.server.Store.Photo;
import stubs.server.Store.Place;
import stubs.server.Store.Record;
import stubs.server.Store.Splash;
import stubs.server.Store.User;

final class Media {
    private Media() {
    }

    static void register(ApiServer s) {
        s.route("POST", "{uid}/photos", r -> {
            User u = r.self("uid");
            Long albumId = Store.parseId(r.arg("album_id"));
            Obj album = r.store.get(albumId);
            if (!(album instanceof Album) || album.owner != u.id) {
                albumId = defaultAlbum(r.store, u).id;
            }
            Photo p = savePhoto(r, u, albumId);
            p.name = r.arg("name");
            p.meta = r.arg("meta", r.arg("camera_params"));
            p.extra = r.arg("extra");
            p.takenAt = r.arg("taken_at");
            p.lat = r.num("lat");
            p.lng = r.num("long");
            p.alt = r.num("alt");
            Obj place = r.store.get(Store.parseId(r.arg("place_id")));
            for (Place poiPlace : r.arg("poi_id") == null ? new ArrayList<Place>() : r.store.all(Place.class)) {
                place = place == null && r.arg("poi_id").equals(poiPlace.poiId) ? poiPlace : place;
            }
            if (place instanceof Place) {
                p.place = place.id;
                p.published = p.created;
            }
            r.store.event(u.id, p.place != null ? "place" : "photo", p.id);
            return new JSONObject().put("id", String.valueOf(p.id)).put("picture", r.base + "/photos/" + p.id)
                    .put("album_id", String.valueOf(p.album));
        });
        s.route("GET", "photos/latest", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (Photo p : r.store.newest(r.store.all(Photo.class))) {
                if (r.store.canSee(r.me, p)) {
                    JSONObject o = Views.photo(r, p, false);
                    JSONObject images = o.getJSONObject("images");
                    images.put("middle", images.get("normal")).put("original", images.get("origin"));
                    list.add(o);
                }
            }
            return r.page(list, 20);
        });
        s.open("GET", "photos/{id}", r -> {
            String id = r.var("id");
            int cut = id.indexOf('_');
            Long objectId = Store.parseId(cut < 0 ? id : id.substring(0, cut));
            byte[] img = objectId == null ? null : r.store.images.get(objectId);
            if (img == null) {
                throw new ApiError(404, "not_found");
            }
            int size = r.intArg("size", 0);
            if (size <= 0 && cut >= 0) {
                size = id.endsWith("_s") ? 120 : 640;
            }
            return binary(img, size);
        });
        s.route("POST", "{uid}/photos/move", r -> {
            User u = r.self("uid");
            Album to = ownAlbum(r, u, r.arg("to_album"));
            for (Photo p : ownPhotos(r, u, r.ids("photo_ids"))) {
                p.album = to.id;
                p.updated = Store.now();
            }
            to.updated = Store.now();
            return Req.status("ok");
        });
        s.route("POST", "{uid}/photos/delete", r -> {
            User u = r.self("uid");
            for (Photo p : ownPhotos(r, u, r.ids("photo_ids"))) {
                u.picture = u.picture != null && u.picture == p.id ? null : u.picture;
                r.store.remove(p.id);
            }
            return Req.status("deleted");
        });
        s.route("POST", "{uid}/photos/publish", r -> {
            User u = r.self("uid");
            Photo p = ownPhotos(r, u, r.ids("photo_id")).stream().findFirst()
                    .orElseThrow(() -> new ApiError(404, "not_found"));
            Place place = r.find(Place.class, r.arg("place_id"));
            p.place = place.id;
            p.published = Store.now();
            p.updated = p.published;
            place.updated = p.published;
            r.store.event(u.id, "place", p.id);
            return Req.status("ok").put("place_id", String.valueOf(place.id));
        });
        s.route("PUT", "{uid}/update_photo", r -> {
            User u = r.self("uid");
            Photo p = ownPhotos(r, u, r.ids("photo_id")).stream().findFirst()
                    .orElseThrow(() -> new ApiError(404, "not_found"));
            p.name = r.arg("name");
            p.updated = Store.now();
            return Req.status("ok");
        });

        s.route("GET", "{uid}/albums", r -> {
            User u = r.user("uid");
            List<JSONObject> list = new ArrayList<>();
            for (Album a : r.store.all(Album.class)) {
                if (a.owner == u.id && (r.me == u.id || !"friends".equals(a.privacy) || r.store.friends(r.me, u.id))) {
                    list.add(Views.album(r, a));
                }
            }
            return Req.coll(list);
        });
        s.route("POST", "{uid}/albums", r -> {
            User u = r.self("uid");
            if (r.arg("name") == null) {
                throw new ApiError(400, "invalid_request");
            }
            Album a = newAlbum(r.store, u, "generic", r.arg("name"));
            a.description = r.arg("description");
            a.privacy = "friends".equals(r.arg("privacy")) ? "friends" : "public";
            return new JSONObject().put("id", String.valueOf(a.id)).put("album", Views.album(r, a));
        });
        s.route("PUT", "{uid}/albums/{albumId}", r -> {
            Album a = ownAlbum(r, r.self("uid"), r.var("albumId"));
            a.name = r.arg("name", a.name);
            a.description = r.form.containsKey("description") ? r.arg("description") : a.description;
            a.updated = Store.now();
            return Req.status("updated");
        });
        s.route("DELETE", "{uid}/albums/{albumId}", r -> {
            Album a = ownAlbum(r, r.self("uid"), r.var("albumId"));
            if (!"generic".equals(a.type)) {
                throw new ApiError(400, "invalid_request");
            }
            for (Photo p : Views.albumPhotos(r.store, a.id)) {
                r.store.remove(p.id);
            }
            r.store.remove(a.id);
            return Req.status("deleted");
        });
        s.route("PUT", "{uid}/albums/{albumId}/privacy", r -> {
            Album a = ownAlbum(r, r.self("uid"), r.var("albumId"));
            String privacy = r.arg("privacy");
            if (!"public".equals(privacy) && !"friends".equals(privacy)) {
                throw new ApiError(400, "invalid_request");
            }
            a.privacy = privacy;
            return Req.status("updated");
        });
        s.route("PUT", "{uid}/albums/{albumId}/cover", r -> {
            User u = r.self("uid");
            Album a = ownAlbum(r, u, r.var("albumId"));
            Photo p = ownPhotos(r, u, r.ids("photo_id")).stream().findFirst()
                    .orElseThrow(() -> new ApiError(404, "not_found"));
            a.cover = p.id;
            return Req.status("updated");
        });
        s.route("GET", "{uid}/albums/{albumId}/photos", r -> {
            User u = r.user("uid");
            Album a = r.find(Album.class, r.var("albumId"));
            if (a.owner != u.id) {
                throw new ApiError(404, "not_found");
            }
            List<JSONObject> list = new ArrayList<>();
            for (Photo p : Views.albumPhotos(r.store, a.id)) {
                if (r.store.canSee(r.me, p)) {
                    list.add(Views.photo(r, p, false));
                }
            }
            return r.page(list, 20);
        });

        s.route("GET", "{id}/comments", r -> {
            Obj o = target(r);
            List<JSONObject> list = new ArrayList<>();
            for (Comment c : r.store.comments(o.id)) {
                list.add(Views.comment(r, c));
            }
            return r.page(list, 100);
        });
        s.route("POST", "{id}/comments", r -> comment(r, target(r)));
        s.route("POST", "{id}/likes", r -> {
            Obj o = target(r);
            if (o.likers.add(r.me().id)) {
                r.store.notify(o.owner, r.me, "like", o.id, false, null);
            }
            return Req.status("ok").put("like_count", o.likers.size());
        });
        s.route("DELETE", "{id}/like", r -> {
            Obj o = target(r);
            o.likers.remove(r.me().id);
            return Req.status("ok").put("like_count", o.likers.size());
        });
        s.route("POST", "{id}/forward", r -> {
            Obj o = r.store.get(Store.parseId(r.var("id")));
            if (!(o instanceof Photo || o instanceof Place || o instanceof User)) {
                throw new ApiError(404, "not_found");
            }
            Store.Event e = r.store.event(r.me().id, "forward", o.id);
            e.target = o.id;
            e.message = r.arg("message");
            e.client = r.clientInfo();
            return new JSONObject().put("id", String.valueOf(e.id));
        });
        s.route("POST", "{id}/abuse_reports", r -> {
            Obj o = target(r);
            Record rec = r.store.add(new Record(), r.me().id);
            rec.kind = "abuse_report";
            rec.target = o.id;
            Store.put(rec.fields, "content", r.arg("content"));
            return new JSONObject().put("id", String.valueOf(rec.id));
        });

        s.route("POST", "{uid}/splash", r -> {
            User u = r.self("uid");
            Splash sp = new Splash();
            byte[] img = r.files.get("picture");
            Photo from = null;
            if (img == null) {
                from = ownPhotos(r, u, r.ids("photo_id")).stream().findFirst()
                        .orElseThrow(() -> new ApiError(404, "not_found"));
                img = r.store.images.get(from.id);
            }
            r.store.add(sp, u.id);
            sp.photo = from != null ? from.id : null;
            sp.client = r.clientInfo();
            r.store.images.put(sp.id, img);
            u.splash = sp.id;
            r.store.event(u.id, "splash", sp.id);
            String url = r.base + "/photos/" + sp.id;
            return new JSONObject().put("id", String.valueOf(sp.id)).put("picture", url).put("url", url);
        });
        s.route("DELETE", "{uid}/splash", r -> {
            User u = r.self("uid");
            if (u.splash == null) {
                throw new ApiError(404, "not_found");
            }
            u.splash = null;
            return Req.status("removed");
        });

        s.route("POST", "audioes", r -> {
            byte[] bytes = r.files.get("audio");
            if (bytes == null || bytes.length == 0) {
                throw new ApiError(400, "invalid_request");
            }
            Obj target = r.store.get(Store.parseId(r.arg("object_id")));
            Audio a = r.store.add(new Audio(), r.me().id);
            a.bytes = bytes;
            a.objectType = r.arg("object_type", "photo");
            a.length = r.intArg("record_length", 0);
            if (target instanceof Photo && target.owner == a.owner) {
                a.object = target.id;
                ((Photo) target).audio = a.id;
            }
            return new JSONObject().put("id", String.valueOf(a.id)).put("audio", r.base + "/audioes/" + a.id)
                    .put("url", r.base + "/audioes/" + a.id);
        });
        s.route("DELETE", "audioes/{audioId}", r -> {
            Audio a = r.find(Audio.class, r.var("audioId"));
            if (a.owner != r.me().id) {
                throw new ApiError(403, "access_denied");
            }
            Obj p = r.store.get(a.object);
            if (p instanceof Photo && a.id == ((Photo) p).audio) {
                ((Photo) p).audio = null;
            }
            r.store.remove(a.id);
            return Req.status("deleted");
        });
        s.open("GET", "audioes/{audioId}", r -> new Binary(r.find(Audio.class, r.var("audioId")).bytes,
                "audio/ogg"));
    }

    /** The commentable/likable object named by {id}: anything but users, threads and messages. */
    static Obj target(Req r) {
        Obj o = r.store.get(Store.parseId(r.var("id")));
        if (o == null || o instanceof User || o instanceof Store.Conversation || o instanceof Store.Message
                || o instanceof Store.Note || o instanceof Record) {
            throw new ApiError(404, "not_found");
        }
        return o;
    }

    /** Adds a comment (or a reply) and notifies the owner and the replied-to author. */
    static JSONObject comment(Req r, Obj o) throws JSONException {
        String content = r.arg("content");
        if (content == null) {
            throw new ApiError(400, "invalid_request");
        }
        Comment reply = null;
        Long replyTo = Store.parseId(r.arg("reply_to"));
        if (replyTo != null) {
            Obj x = r.store.get(replyTo);
            if (!(x instanceof Comment) || ((Comment) x).target != o.id) {
                throw new ApiError(404, "not_found");
            }
            reply = (Comment) x;
        }
        Comment c = r.store.add(new Comment(), r.me().id);
        c.target = o.id;
        c.content = content;
        c.replyTo = replyTo;
        c.lat = r.num("lat");
        c.lng = r.num("long");
        c.client = r.clientInfo();
        o.updated = c.created;
        r.store.notify(o.owner, c.owner, "comment", o.id, false, content);
        if (reply != null && reply.owner != o.owner) {
            r.store.notify(reply.owner, c.owner, "comment_reply", o.id, false, content);
        }
        return new JSONObject().put("id", String.valueOf(c.id)).put("comment", Views.comment(r, c));
    }

    static Album ownAlbum(Req r, User u, String id) {
        Obj a = r.store.get(Store.parseId(id));
        if (!(a instanceof Album) || a.owner != u.id) {
            throw new ApiError(404, "not_found");
        }
        return (Album) a;
    }

    static List<Photo> ownPhotos(Req r, User u, List<Long> ids) {
        List<Photo> out = new ArrayList<>();
        for (Long id : ids) {
            Obj p = r.store.get(id);
            if (p instanceof Photo && p.owner == u.id) {
                out.add((Photo) p);
            }
        }
        return out;
    }

    static Album newAlbum(Store s, User u, String type, String name) {
        Album a = s.add(new Album(), u.id);
        a.type = type;
        a.name = name;
        a.privacy = "public";
        return a;
    }

    static Album typedAlbum(Store s, User u, String type, String name) {
        for (Album a : s.all(Album.class)) {
            if (a.owner == u.id && type.equals(a.type)) {
                return a;
            }
        }
        return newAlbum(s, u, type, name);
    }

    static Album defaultAlbum(Store s, User u) {
        return typedAlbum(s, u, "default", "默认相册");
    }

    static Album avatarAlbum(Store s, User u) {
        return typedAlbum(s, u, "avatar", "头像相册");
    }

    /** Stores the multipart `picture` as a new photo of u in the album. */
    static Photo savePhoto(Req r, User u, long albumId) throws JSONException {
        byte[] img = r.files.get("picture");
        if (img == null || img.length == 0) {
            throw new ApiError(400, "invalid_request");
        }
        Photo p = r.store.add(new Photo(), u.id);
        p.album = albumId;
        p.client = r.clientInfo();
        r.store.images.put(p.id, img);
        Obj a = r.store.get(albumId);
        a.updated = p.created;
        return p;
    }

    // ---- image bytes ----

    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
            return "image/png";
        } else if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        } else if (b.length > 2 && b[0] == 'B' && b[1] == 'M') {
            return "image/bmp";
        } else if (b.length > 12 && b[0] == 'R' && b[8] == 'W' && b[9] == 'E') {
            return "image/webp";
        }
        return "image/jpeg";
    }

    /** The image, scaled down to `size` pixels wide when asked and readable; else as stored. */
    static Binary binary(byte[] img, int size) {
        String type = imageType(img);
        if (size > 0) {
            try {
                BufferedImage src = ImageIO.read(new ByteArrayInputStream(img));
                if (src != null && src.getWidth() > size) {
                    int h = Math.max(1, src.getHeight() * size / src.getWidth());
                    boolean png = type.equals("image/png");
                    BufferedImage dst = new BufferedImage(size, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = dst.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g.drawImage(src, 0, 0, size, h, null);
                    g.dispose();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (ImageIO.write(dst, png ? "png" : "jpg", out)) {
                        return new Binary(out.toByteArray(), png ? "image/png" : "image/jpeg");
                    }
                }
            } catch (Exception e) {
                // not decodable here: served as stored
            }
        }
        return new Binary(img, type);
    }

    /** The portrait of a user without a picture: a plain tile in a colour taken from the id. */
    static Binary defaultPortrait(long uid) throws java.io.IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((uid % 360) / 360f, 0.35f, 0.85f));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Binary(out.toByteArray(), "image/png");
    }
}
