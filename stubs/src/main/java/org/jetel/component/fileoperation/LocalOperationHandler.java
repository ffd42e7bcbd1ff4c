// Stand-in for the ETL engine's file operations: handler of local files (file: URLs and plain paths).
package org.jetel.component.fileoperation;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

public class LocalOperationHandler extends AbstractOperationHandler {

	public static final String FILE_SCHEME = "file";

	/** Primitive operations on the local file system. */
	public static class LocalSimpleHandler implements RecursiveDeleteHandler {

		static Path toPath(URI uri) {
			if (uri.getScheme() == null) {
				return new File(uri.getPath()).toPath();
			}
			return Path.of(uri);
		}

		static URI toURI(Path path) {
			return Files.isDirectory(path) ? path.toUri() : path.toUri();
		}

		@Override
		public Info info(URI uri) throws IOException {
			Path path = toPath(uri);
			if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
				return null;
			}
			BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
			Path fileName = path.getFileName();
			SimpleInfo info = new SimpleInfo(fileName == null ? path.toString() : fileName.toString(), toURI(path));
			info.setType(attributes.isDirectory() ? Info.Type.DIR : attributes.isRegularFile() ? Info.Type.FILE
					: attributes.isSymbolicLink() ? Info.Type.LINK : Info.Type.OTHER);
			info.setLink(attributes.isSymbolicLink());
			info.setHidden(Files.isHidden(path));
			info.setCanRead(Files.isReadable(path));
			info.setCanWrite(Files.isWritable(path));
			info.setCanExecute(Files.isExecutable(path));
			info.setLastModified(new Date(attributes.lastModifiedTime().toMillis()));
			info.setCreated(new Date(attributes.creationTime().toMillis()));
			info.setLastAccessed(new Date(attributes.lastAccessTime().toMillis()));
			info.setSize(attributes.size());
			return info;
		}

		@Override
		public List<URI> list(URI uri) throws IOException {
			List<URI> result = new ArrayList<>();
			try (Stream<Path> children = Files.list(toPath(uri))) {
				children.sorted().forEach(child -> result.add(toURI(child)));
			}
			return result;
		}

		@Override
		public boolean createFile(URI uri) throws IOException {
			Files.createFile(toPath(uri));
			return true;
		}

		@Override
		public boolean makeDir(URI uri) throws IOException {
			Files.createDirectory(toPath(uri));
			return true;
		}

		@Override
		public boolean deleteFile(URI uri) throws IOException {
			Path path = toPath(uri);
			if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
				return false;
			}
			return Files.deleteIfExists(path);
		}

		@Override
		public boolean removeDir(URI uri) throws IOException {
			Path path = toPath(uri);
			if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
				return false;
			}
			return Files.deleteIfExists(path);
		}

		@Override
		public boolean removeDirRecursively(URI uri) throws IOException {
			Path root = toPath(uri);
			if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
				return false;
			}
			try (Stream<Path> walk = Files.walk(root)) {
				List<Path> paths = new ArrayList<>();
				walk.forEach(paths::add);
				for (int i = paths.size() - 1; i >= 0; i--) {
					Files.delete(paths.get(i));
				}
			}
			return true;
		}

		@Override
		public boolean setLastModified(URI uri, Date date) throws IOException {
			Files.setLastModifiedTime(toPath(uri), FileTime.fromMillis(date.getTime()));
			return true;
		}

		@Override
		public URI moveFile(URI source, URI target) throws IOException {
			Path from = toPath(source);
			Path to = toPath(target);
			try {
				Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
			}
			return toURI(to);
		}

		@Override
		public URI copyFile(URI source, URI target) throws IOException {
			Path to = toPath(target);
			Files.copy(toPath(source), to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			return toURI(to);
		}

		@Override
		public URI renameTo(URI source, URI target) throws IOException {
			return moveFile(source, target);
		}

		@Override
		public ReadableByteChannel read(URI uri) throws IOException {
			return FileChannel.open(toPath(uri), StandardOpenOption.READ);
		}

		@Override
		public WritableByteChannel write(URI uri) throws IOException {
			return FileChannel.open(toPath(uri), StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		}

		@Override
		public WritableByteChannel append(URI uri) throws IOException {
			return FileChannel.open(toPath(uri), StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}

		@Override
		public String toString() {
			return "LocalSimpleHandler";
		}
	}

	public LocalOperationHandler() {
		super(new LocalSimpleHandler());
	}

	@Override
	public int getPriority(Operation operation) {
		return 0;
	}

	@Override
	public boolean canPerform(Operation operation) {
		switch (operation.kind) {
		case COPY:
		case MOVE:
			return FILE_SCHEME.equals(operation.scheme(0)) && FILE_SCHEME.equals(operation.scheme(1));
		default:
			return FILE_SCHEME.equals(operation.scheme());
		}
	}

	@Override
	public File getFile(SingleCloverURI uri, SimpleParameters.FileParameters parameters) throws IOException {
		return LocalSimpleHandler.toPath(uri.toURI()).toFile();
	}

	@Override
	public String toString() {
		return "LocalOperationHandler";
	}
}
