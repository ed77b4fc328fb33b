/*
 * Gives one lease at a time exclusive use of a trial directory: within this JVM through a static
 * map of open leases, and across processes through an OS lock on .vcf-trial.lock. The lock file
 * must hold the UUID from the directory's ownership marker. The lease records identities and times
 * of the directory and lock file so verifyOwnership can detect replacement later. Every directory
 * from the trial up to the root must be a real directory, not a link.
 */
package jp.elvera.variationplugins.vcfpipeline;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class TrialLease implements AutoCloseable {
	private static final Map<Path,TrialLease> OPEN_LEASES=new HashMap<>();
	private final Path trialDir;
	private final Path ownerMarker;
	private final Path lockFile;
	private final String ownerId;
	private final FileChannel channel;
	private final FileLock lock;
	private final Object dirKey;
	private final Object lockKey;
	private final FileTime dirCreated;
	private final FileTime lockCreated;
	private final FileTime lockModified;
	private final long lockSize;
	private boolean closed;

	/**
	 * Records file keys and creation times, plus the lock file's size and modification time after
	 * the owner id was written, as the baseline that verifyOwnership compares against.
	 */
	private TrialLease(Path trialDir,String ownerId,FileChannel channel,FileLock lock)throws IOException{
		this.trialDir=trialDir;
		this.ownerId=ownerId;
		this.channel=channel;
		this.lock=lock;
		ownerMarker=trialDir.resolve(".subio-directory-owner");
		lockFile=trialDir.resolve(".vcf-trial.lock");
		BasicFileAttributes dir=attributesOf(trialDir);
		BasicFileAttributes lease=attributesOf(lockFile);
		dirKey=dir.fileKey();dirCreated=dir.creationTime();
		lockKey=lease.fileKey();lockCreated=lease.creationTime();
		lockModified=lease.lastModifiedTime();lockSize=lease.size();
	}

	static synchronized TrialLease acquire(Path trialDir) throws IOException{
		return openLease(trialDir,false);
	}

	static synchronized TrialLease acquireIgnoringRetirement(Path retiringDir)throws IOException{
		return openLease(retiringDir,true);
	}

	private static TrialLease openLease(Path trialDir,boolean ignoreRetirement)throws IOException{
		trialDir=trialDir.toAbsolutePath().normalize();
		requireSafeDirectories(trialDir);
		String ownerId=readOwnerId(trialDir);
		if(!ignoreRetirement&&Files.exists(trialDir.resolve(".vcf-retirement.json"),LinkOption.NOFOLLOW_LINKS)){
			throw new IOException("Trial is being archived and cannot be reused: "+trialDir);
		}
		// In the same JVM, FileChannel.tryLock throws OverlappingFileLockException instead of
		// returning null, so a lease already held by this application is refused here first.
		if(OPEN_LEASES.containsKey(trialDir)) throw new IOException("Trial is already leased in this application");
		Path lockFile=trialDir.resolve(".vcf-trial.lock");
		FileChannel channel;
		boolean created=false;
		try{
			// CREATE_NEW tells this call whether it made the lock file itself; an existing file is
			// reopened without following links, after a check that it is a regular file.
			channel=FileChannel.open(lockFile,StandardOpenOption.CREATE_NEW,
				StandardOpenOption.READ,StandardOpenOption.WRITE);
			created=true;
		}catch(FileAlreadyExistsException ignored){
			requireRegularFile(lockFile);
			channel=FileChannel.open(lockFile,StandardOpenOption.READ,
				StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS);
		}
		FileLock lock=null;
		try{
			lock=channel.tryLock();
			if(lock==null) throw new IOException("Trial is in use: "+trialDir);
			// A new lock file records the owner id, as does an empty one that its creator left
			// before writing; an existing one must carry the same id
			if(created||channel.size()==0){
				ByteBuffer buffer=StandardCharsets.UTF_8.encode(ownerId+"\n");
				while(buffer.hasRemaining()) channel.write(buffer);
				channel.force(true);
			}
			requireRegularFile(lockFile);
			// A file over 128 bytes is rejected, so the 129-byte buffer holds all of it; the
			// trimmed content must equal the owner id exactly.
			if(channel.size()>128) throw new IOException("Oversized trial lease file");
			ByteBuffer buffer=ByteBuffer.allocate(129);
			channel.read(buffer,0);
			buffer.flip();
			if(!ownerId.equals(StandardCharsets.UTF_8.decode(buffer).toString().trim()))
				throw new IOException("Unrecognized trial lease file");
			TrialLease lease=new TrialLease(trialDir,ownerId,channel,lock);
			// Verifying right after construction also confirms that the ownership marker is still
			// a regular file holding the same id.
			lease.verifyOwnership();
			OPEN_LEASES.put(trialDir,lease);
			return lease;
		}catch(IOException|RuntimeException e){
			// On any failure the lock and channel are released before the error goes back; a lock
			// file made by this call is emptied first, so that a later call writes its owner id.
			try{if(lock!=null){if(created) channel.truncate(0); lock.close();}}finally{channel.close();}
			throw new IOException("Cannot acquire VCF trial lease: "+trialDir,e);
		}
	}

	Path getTrialDir(){return trialDir;}

	// Fails if the trial directory or lock file was replaced or altered since the lease was taken
	void verifyOwnership(){
		try{
			if(!lock.isValid()) throw new IOException("Trial lease is no longer held");
			requireSafeDirectories(trialDir);
			requireRegularFile(ownerMarker);
			requireRegularFile(lockFile);
			BasicFileAttributes dir=attributesOf(trialDir);
			BasicFileAttributes lease=attributesOf(lockFile);
			// The lock file's size and modification time must also match, so a rewrite of its
			// content is caught even when its file key stays the same.
			if(!ownerId.equals(readOwnerId(trialDir))
				||lease.size()!=lockSize
				||!lockModified.equals(lease.lastModifiedTime())
				||!Objects.equals(dirKey,dir.fileKey())
				||!dirCreated.equals(dir.creationTime())
				||!Objects.equals(lockKey,lease.fileKey())
				||!lockCreated.equals(lease.creationTime())){
				throw new IOException("Trial or lease ownership changed");
			}
		}catch(IOException e){throw sneakyThrow(e);}
	}

	/**
	 * The marker must be a regular file of at most 128 bytes whose trimmed text parses as a UUID;
	 * otherwise an IOException is thrown unchecked.
	 */
	static String readOwnerId(Path trialDir){
		try{
			Path marker=trialDir.resolve(".subio-directory-owner");
			requireRegularFile(marker);
			if(Files.size(marker)>128) throw new IOException("Oversized ownership marker");
			String ownerId=Files.readString(marker).trim();
			try{UUID.fromString(ownerId);}
			catch(IllegalArgumentException e){throw new IOException("Invalid trial owner",e);}
			return ownerId;
		}catch(IOException e){throw sneakyThrow(e);}
	}

	static void requireSafeDirectories(Path path){
		try{
			// Walks from the path through every ancestor, reading attributes without following
			// links, and rejects any entry that is not a directory, is a symbolic link or is some
			// other file type.
			for(Path directory=path;directory!=null;directory=directory.getParent()){
				BasicFileAttributes attributes=attributesOf(directory);
				if(!attributes.isDirectory()||attributes.isSymbolicLink()||attributes.isOther()){
					throw new IOException("Unsafe trial directory: "+directory);
				}
			}
		}catch(IOException e){throw sneakyThrow(e);}
	}

	static void requireRegularFile(Path path){
		try{
			BasicFileAttributes attributes=attributesOf(path);
			if(!attributes.isRegularFile()||attributes.isSymbolicLink()||attributes.isOther()){
				throw new IOException("Unsafe trial file: "+path);
			}
		}catch(IOException e){throw sneakyThrow(e);}
	}

	private static BasicFileAttributes attributesOf(Path path)throws IOException{
		return Files.readAttributes(path,BasicFileAttributes.class,LinkOption.NOFOLLOW_LINKS);
	}

	@Override
	public void close(){
		// The closed flag makes repeated calls do nothing. The nested finally blocks close the
		// channel and drop the map entry even if closing the lock fails, and remove(key,this)
		// leaves another lease's entry alone.
		try{
			synchronized(TrialLease.class){
				if(closed) return;
				closed=true;
				try{
					lock.close();
				}finally{
					try{
						channel.close();
					}finally{
						OPEN_LEASES.remove(trialDir,this);
					}
				}
			}
		}catch(IOException e){throw sneakyThrow(e);}
	}

	/**
	 * Rethrows a checked exception without declaring it, because T is inferred as an unchecked
	 * type at the call site; the return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{
		throw (T)thrown;
	}
}
