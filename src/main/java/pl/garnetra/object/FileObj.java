/*
 * Carries a file across a stream as tag 0x05, a name string, an eight-byte length and the raw
 * bytes. Received content lands in a temp file under temp/, or in buff when no temp file opens;
 * przenies then moves or writes it to the path in name.
 */
package pl.garnetra.object;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.ImageIcon;

import pl.garnetra.SZOBLogger;

public class FileObj  extends BaseObject
{	
	public static File tempDir = new File("temp/");
	public String name;
	public File file;
	public byte buff[];
	public boolean delAfterSend = false;
	
	public FileObj()
	{
		this.id = 0x05;
	}
	public FileObj(File f){
		this();
		this.file=f;
		this.name=f.getName();
	}
	/**
	 * Copies the whole stream into a new temp file and closes both streams even on failure; name
	 * stays null.
	 */
	public FileObj(InputStream is) throws Exception
	{
		this();
		FileOutputStream fos = null;
		byte[] bufor = new byte[256];
		int read = 0;
		try
		{
			file = newTempFile();
			fos =  new FileOutputStream(file);
			while((read = is.read(bufor)) != -1)
				fos.write(bufor, 0, read);
		}
		finally{
			try
			{
				fos.close();
			} catch(Exception e){}
			try
			{
				is.close();
			} catch(Exception e){}
		}
	}
	public static FileObj getInstance(){
		File f = newTempFile();
		if(f==null)return null;
		return new FileObj(f);
	}
	public static File newTempFile(){
		return newTempFile("szob",".tmp");
	}
	/**
	 * Returns null on IOException after logging; the file is registered for deletion at JVM exit.
	 */
	public static File newTempFile(String prefix,String suffix){
		try
		{
			tempDir.mkdirs();
			File f = File.createTempFile(prefix,suffix,tempDir);
			System.out.println("FileObj.newTemp:"+f.getAbsolutePath());
			f.deleteOnExit();
			return f;
		} catch (IOException ex)
		{
			SZOBLogger.logln("[!] Nie można utworzyć pliku tymczasowego:"+ex);
		}
		return null;
	}
	public static BaseObject readFrom(DataInput is) throws Exception
	{
		// Requires the DataInput to also be an InputStream, since the copy loop uses its bulk
		// reads.
		InputStream is2 = (InputStream)is;
		FileObj FO = new FileObj();
		FO.name = readString(is);		
		// Rejects absolute names and names escaping upward, such as "../x"; "a/../b" normalizes to
		// "b" and passes.
		if(FO.name!=null && !isRelativeName(FO.name))
			throw new Exception("Niewłaściwa nazwa pliku");
		long len = is.readLong();
		if(len==0)
		{
			FO.file=null;
			return FO;
		}
		OutputStream os;
		try
		{
			FO.file = newTempFile();
			os = new FileOutputStream(FO.file);
		} catch (Exception ex)
		{
			System.out.println("Plik w pamięci. Wielkośc:"+len);
			FO.file=null;
			os = new ByteArrayOutputStream((int)len);			
		}		
		byte[] buf = new byte[512];
		int n = 0;
		try
		{
		while(len>0)
		{
			// Never asks for more than the remaining length, so bytes after this payload stay in
			// the stream; a negative count means the stream ended early.
			if(len>buf.length)
				n = is2.read(buf);
			else{
				n = is2.read(buf, 0, (int)len);				
			}
			if(n<0)throw new Exception("Niewłaściewa wielkość pliku");
			len-=n;
			os.write(buf, 0, n);
		}
		if(len!=0)throw new Exception("Niewłaściewa wielkość pliku");
		if(os instanceof ByteArrayOutputStream){
			ByteArrayOutputStream baos = (ByteArrayOutputStream)os;			
			FO.buff = baos.toByteArray();
		}
		}
		finally
		{
			os.close();
		}
		return FO;
	}
	private static boolean isRelativeName(String name)
	{
		Path p = Paths.get(name).normalize();
		return p.getRoot()==null && !p.isAbsolute() && !p.startsWith("..");
	}
	public void writeTo(DataOutput os) throws Exception
	{
		os.write(id);
		writeString(os, name);
		if(file==null)
		{
			os.writeLong(0);
			return;
		}
		// The length is written before the contents, so the loop throws if the file yields a
		// different byte count than announced.
		long L = file.length();
		byte[] buf = new byte[1024];
		os.writeLong(L);
		try(FileInputStream fis = new FileInputStream(file)){
			int n = 0;
			while((n=fis.read(buf))>0)
			{
				L-=n;
				os.write(buf, 0, n);			
			}
			if(L!=0)throw new Exception("Niewłaściewa wielkość pliku");
		}
		if(delAfterSend){
			file.delete();
		}
	}
	public ImageIcon getImage()
	{
		try
		{
			if(file==null)
			{
				if(buff==null)return null;
				return new ImageIcon(buff);
			}
			else
				return new ImageIcon(file.toURI().toURL());
		} catch (MalformedURLException ex) {}
		return null;
	}
	public boolean przenies()
	{
		boolean ok = false;
		// A temp file is renamed over the target, deleting any existing file first; the result is
		// whatever renameTo returns.
		if(name!=null && file!=null)
		{
			try
			{
				File plik = new File(name);
				if(plik.exists())
					plik.delete();
				ok = file.renameTo(plik);	
			} catch (Exception E)
			{
				ok = false;
			}
		}
		else if(name!=null && buff!=null)
		{
			// Buffered content is written and forced to disk, then the object switches to the new
			// file and drops the buffer.
			try
			{
				File plik = new File(name);
				ByteBuffer buf = ByteBuffer.wrap(buff);
					try(FileOutputStream fos = new FileOutputStream(plik)){
					FileChannel wy = fos.getChannel();
					wy.write(buf);
					wy.force(true);
					wy.close();
					}
					this.file = plik;
					this.buff = null;
					buf.clear();
					ok = true;
			} catch (Exception E)
			{
				E.printStackTrace();
			}
		}
		return ok;
	}
	@Override
	public String toString(){
		if(file!=null)return String.valueOf(file);
		else if(buff!=null)return String.valueOf(buff.length)+"bytes";
		else if(name!=null)return name;
		return "null";
	}
	@Override
	@SuppressWarnings("FinalizeDeclaration")
	protected void finalize() throws Throwable
	{
		super.finalize();
		// Only names ending in .tmp, as produced by newTempFile, are deleted, so a file renamed
		// without that suffix survives.
		if (file!=null && file.getName().endsWith(".tmp"))file.delete();
	}

}
