// Stand-in for the upload extensions, which are not part of this project: each line name=folder
// of uploads.properties in the stand-in's folder is an upload profile that copies into that folder.
package stub.publish;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;

class StubUploadService implements UploadService {

    @Override
    public List<UploadProfile> loadProfiles() throws IOException {
        List<UploadProfile> profiles = new ArrayList<>();
        File file = new File(StubProfile.folder(), "uploads.properties");
        if (file.isFile()) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                properties.load(reader);
            }
            for (String name : properties.stringPropertyNames()) {
                profiles.add(new FolderUpload(profiles.size() + 1, name, new File(properties.getProperty(name))));
            }
        }
        return profiles;
    }

    private static class FolderUpload implements UploadProfile {

        private final long id;
        private final String title;
        private final File folder;

        FolderUpload(long id, String title, File folder) {
            this.id = id;
            this.title = title;
            this.folder = folder;
        }

        @Override
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress)
                throws IOException {
            Files.createDirectories(folder.toPath());
            for (File old : folder.listFiles()) {
                if (old.isFile() && removeExistingFilter.apply(old.toPath(), old.getName())) {
                    Files.delete(old.toPath());
                }
            }
            for (File file : source.listFiles()) {
                Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        @Override
        public long getID() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDescription() {
            return folder.getPath();
        }

        @Override
        public URL getURL() {
            return null;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public void save() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Class<? extends UploadService> getUploadService() {
            return StubUploadService.class;
        }

        @Override
        public boolean isWebbable() {
            return false;
        }

        @Override
        public boolean isBrowsable() {
            return false;
        }

        @Override
        public URL getBrowsableURL() {
            return null;
        }
    }
}
