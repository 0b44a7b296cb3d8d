// Stand-in for the publish extensions, which are not part of this project: writes one HTML page
// with the parameters and the open repository's languages and entries, and hands it to the
// upload profile.
package stub.publish;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

class StubPublishService implements PublishService {

    @Override
    public boolean isImportCompatible(File profileFile) {
        return profileFile.getName().endsWith(".profile");
    }

    @Override
    public PublishProfile importProfile(File profileFile) throws PublishProfileException {
        return new StubProfile(profileFile);
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        return profile instanceof StubProfile;
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress,
            Map<String, Object> parameters, boolean preview) throws MTAccessException, CustomPublishException, IOException {
        MTStore store = ExtensionFramework.getStore();
        if (store.getCurrentRepository() == null) {
            throw new CustomPublishException("No repository is open", null);
        }
        progress.startProgress(2);
        progress.startStep(0, "Writing " + ((StubProfile) profile).getPage(), false);
        Object title = parameters.getOrDefault("title", profile.getTitle());
        StringBuilder html = new StringBuilder("<html><head><title>").append(escape(title)).append("</title></head><body>\n");
        html.append("<h1>").append(escape(title)).append("</h1>\n<p>").append(escape(profile.getTitle())).append("</p>\n<dl>\n");
        for (Map.Entry<String, Object> parameter : new TreeMap<>(parameters).entrySet()) {
            html.append("<dt>").append(escape(parameter.getKey())).append("</dt><dd>")
                    .append(escape(parameter.getValue())).append("</dd>\n");
        }
        html.append("</dl>\n");
        try (Connection conn = store.getCurrentRepository().getDataSource().getConnection();
                PreparedStatement query = conn.prepareStatement(
                        "SELECT TEXT FROM ENTRY_TEXTS WHERE LANGUAGE_ID = ? ORDER BY ENTRY_ID")) {
            for (MTLanguage language : store.getCurrentLanguages()) {
                html.append("<h2>").append(escape(language.getTitle())).append("</h2>\n<ul>\n");
                query.setLong(1, language.getID());
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        html.append("<li>").append(escape(rows.getString(1))).append("</li>\n");
                    }
                }
                html.append("</ul>\n");
            }
        } catch (SQLException ex) {
            throw new MTAccessException("Could not read the entries", ex);
        }
        html.append("</body></html>\n");
        File folder = Files.createTempDirectory("stub-publish").toFile();
        Files.writeString(new File(folder, ((StubProfile) profile).getPage()).toPath(), html);
        progress.stepProgress(100);
        progress.startStep(1, "Uploading to " + target.getTitle(), false);
        try {
            target.upload(folder, (path, name) -> name.endsWith(".html"), progress);
        } catch (Exception ex) {
            throw new CustomPublishException("Could not upload to " + target.getTitle(), ex);
        }
        progress.stepProgress(100);
        progress.finished();
    }

    private static String escape(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
