package com.quatetec.backupdog.module;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quatetec.backupdog.util.FileItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class ExifThumbnailLoader {
	// members
	
	// data
	private ArrayList<Byte> buffer;
	private Ifd[] ifds;
	private byte[] thumbnailData;
	
	// info
	private InputStream stream;
	private int bytesRead;
	private int position;
	private boolean littleEndian;
	
	// source image
	private FileItem source;
	private NtlmPasswordAuthentication	auth;
	private long 						length;
	
	// header of containing segment
	private ExifSegment exifSegment;
	
	// offsets of exif and dqt segments
	private int exifOffset;
	private int dqtOffset;
	
	// ctor
	public ExifThumbnailLoader(FileItem source) {
		buffer = new ArrayList<Byte>();
		ifds = new Ifd[32];
		littleEndian = false;
		
		exifSegment = new ExifSegment();
		
		exifOffset = -1;
		dqtOffset = -1;
		
		this.source = source;
		this.auth = FileManager.getAuth();
		length = this.source.getSize();
	}
	
	// load thumbnail
	public int loadThumbnail() {
		int res = 0;
		
		try {
			// create stream
			String path = source.getPath();
			if (FileManager.isSmbPath(path)) {
				// create smb file and stream
				SmbFile file = new SmbFile(path,auth);
				this.stream = new BufferedInputStream(new SmbFileInputStream(file));
			}
			else {
				// create file and stream
				File file = new File(path);
				this.stream = new BufferedInputStream(new FileInputStream(file));
			}
			
			// find exif / dqt segment
			if ((res = findExifSegment()) != 0) {
				close();
			}
			else {
				// read tiff header
				if ((res = readTiffHeader()) != 0) {
					close();
				}
				else {
					// read ifds
					if ((res = readSubIfds()) != 0) {
						close();
					}
					else {
						// read thumbnail
						if ((res = readThumbnail()) != 0) {
							close();
						}
						else {
							// create bitmap
							Bitmap thumbnailBitmap = BitmapFactory.decodeByteArray(thumbnailData,0,thumbnailData.length);
							
							// set thumbnail
							source.setThumbnail(thumbnailBitmap);
							
							// close stream and release resources
							close();
							res = 0;
						}
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			close();
			res = -2;
		}
		catch (SmbException e) {
			e.printStackTrace();
			close();
			res = -2;
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			close();
			res = -2;
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
			close();
			res = -2;
		}
		
		return res;
	}
	
	private int findExifSegment() {
		byte[] tempArr = new byte[2];
		int marker;
		int segmentLength;
		int res;
		int pos;
		
		// check for soi marker
		seek(0);
		if ((res = readFully(tempArr)) != 0) {
			return res;
		}
		else {
			marker = bytesToInt(tempArr);
			if (marker != 0xFFD8) {
				return -4;
			}
		}
		
		// read first marker (probably DQT)
		if ((res = readFully(tempArr)) != 0) {
			return res;
		}
		else {
			marker = bytesToInt(tempArr);
			if (marker == 0xFFDB) {
				// file has no APP segment(s), return
				dqtOffset = getPosition()-tempArr.length;
				return -1;
			}
		}
		
		// save position of first marker
		pos = getPosition();
		
		// check if it points to an application segment
		while (marker >= 0xFFE0 && marker <= 0xFFEF) {
			// read segment length
			if ((res = readFully(tempArr)) != 0) {
				return res;
			}
			segmentLength = bytesToInt(tempArr);
			
			if (marker == 0xFFE1) {
				// one of the app segs is APP1
				// check type
				byte[] identifierBytes = new byte[5];
				if ((res = readFully(identifierBytes)) != 0) {
					return res;
				}
				String identifier = new String(identifierBytes);
				if (identifier.equals("Exif\0")) {
					// but that's not all, it's also an exif segment
					// save offset of APP1 marker and return
					exifOffset = pos-tempArr.length;
					return 0;
				}
				else {
					// move to next segment, the type bytes were already read
					seek(getPosition()+(segmentLength-tempArr.length-identifierBytes.length));
				}
			}
			else {
				// move to next segment
				seek(getPosition()+(segmentLength-tempArr.length));
			}
			
			// read marker
			if ((res = readFully(tempArr)) != 0) {
				return res;
			}
			else {
				marker = bytesToInt(tempArr);
				pos = seek(getPosition());
			}
		}
		
		// check if marker points to DQT segment
		if (marker == 0xFFDB) {
			dqtOffset = pos-tempArr.length;
		}

		// no exif segment found, return
		return -1;
	}
	
	private int readTiffHeader() {
		byte[] headerBuffer = new byte[18];
		int res = 0;
		
		exifSegment.tiffHeader = new TiffHeader();
		
		// seek to APP1 segment and read header
		seek(exifOffset);
		if ((res = readFully(headerBuffer)) != 0) {
			return res;
		}
		else {
			// read byte order flag
			byte[] tempArr = {headerBuffer[10],headerBuffer[11]};
			exifSegment.tiffHeader.byteOrder = bytesToInt(tempArr);
			
			// check byte order
			if (exifSegment.tiffHeader.byteOrder == 0x4D4D) {
				// set big endian
				littleEndian = false;
			}
			else if (exifSegment.tiffHeader.byteOrder == 0x4949) {
				// set little endian
				littleEndian = true;
			}
			else {
				// unrecognized flag, return
				return -1;
			}
			
			// read first two bytes (segment marker)
			tempArr[0] = headerBuffer[0];
			tempArr[1] = headerBuffer[1];
			exifSegment.marker = bytesToInt(tempArr);

			// read size bytes, always big endian
			tempArr[0] = headerBuffer[2];
			tempArr[1] = headerBuffer[3];
			exifSegment.length = ((tempArr[0] & 0xff) << 8) + (tempArr[1] & 0xff);
			System.arraycopy(headerBuffer,4,exifSegment.identifier,0,exifSegment.identifier.length);
			
			// read magic
			tempArr[0] = headerBuffer[12];
			tempArr[1] = headerBuffer[13];
			exifSegment.tiffHeader.magic = bytesToInt(tempArr);
			
			// read ifd0 offset
			tempArr = new byte[4];
			tempArr[0] = headerBuffer[14];
			tempArr[1] = headerBuffer[15];
			tempArr[2] = headerBuffer[16];
			tempArr[3] = headerBuffer[17];
			exifSegment.tiffHeader.ifd0Offset = bytesToInt(tempArr);
			
			// check magic
			if (exifSegment.tiffHeader.magic != 0x002A) {
				// unrecognized magic, return
				return -1;
			}
			else {
				// everything checks out, return
				return 0;
			}
		}
	}
	
	private int readSubIfds() {
		int res = 0;
		Ifd ifd;
		IfdEntry entry;
		
		int exifIfdOffset;
		int gpsIfdOffset;
		int interOpIfdOffset;
		
		int ifdCount;
		
		if ((ifd = readIfd(exifSegment.tiffHeader.ifd0Offset,1)) != null) {
			ifds[0] = ifd;
			ifdCount = 1;
			
			// exif ifd
			if ((entry = findEntry(ifds[0],0x8769)) != null && entry.errorFlag == 0 && (exifIfdOffset = entry.intValues[0]) != 0) {
				if ((ifd = readIfd(exifIfdOffset,3)) != null) {
					ifds[ifdCount] = ifd;
					ifdCount++;
					
					// interop ifd
					if ((entry = findEntry(ifds[ifdCount-1],0xA005)) != null && entry.errorFlag == 0 && (interOpIfdOffset = entry.intValues[0]) != 0) {
						if ((ifd = readIfd(interOpIfdOffset,5)) != null) {
							ifds[ifdCount] = ifd;
							ifdCount++;
						}
						else {
							res = -6;
						}
					}
				}
				else {
					res = -6;
				}
			}
			
			// gps ifd
			if ((entry = findEntry(ifds[0],0x8825)) != null && entry.errorFlag == 0 && (gpsIfdOffset = entry.intValues[0]) != 0) {
				if ((ifd = readIfd(gpsIfdOffset, 4)) != null) {
					ifds[ifdCount] = ifd;
					ifdCount++;
				}
				else {
					res = -6;
				}
			}
		}
		else {
			return -6;
		}
		
		// read thumbnail ifd
		if (ifds[0].nextOffset != 0) {
			if ((ifd = readIfd(ifds[0].nextOffset,2)) != null) {
				ifds[ifdCount] = ifd;
				ifdCount++;
			}
			else {
				res = -6;
			}
		}

		return res;
	}
	
	private int readThumbnail() {
		Ifd thumbnailIfd;
		IfdEntry entry;
		
		int thumbnailLength;
		
		// find thumbnail ifd
		if ((thumbnailIfd = findIfd(ifds,2)) != null) {
			// check for structural correctness
			if (thumbnailIfd.rawData == null) {
				return -11;
			}
			
			// find the jpeg length tag
			if ((entry = findEntry(thumbnailIfd,0x0202)) != null && entry.errorFlag == 0 && (thumbnailLength = entry.intValues[0]) > 0) {
				// JPEG thumbnail is found
				thumbnailData = new byte[thumbnailLength];
				System.arraycopy(thumbnailIfd.rawData, 0, thumbnailData, 0, thumbnailLength);
			}
			else {
				// no JPEG thumbnail
				return -11;
			}
			
		}
		else {
			// no thumbnail
			return -11;
		}
		
		return 0;
	}
	
	private Ifd readIfd(int ifdOffset, int ifdId) {
		int entryCount;
		Ifd ifd;
		int nextOffset;
		DirectoryEntry dirEntry;

		byte[] dirNumBuffer = new byte[2];
		byte[] entryBuffer  = new byte[12];
		byte[] scratchBuffer = new byte[8192];
		
		seekRelativeToExif(ifdOffset);
		
		// read first two bytes (number of entries)
		if (readFully(dirNumBuffer) == 0) {
			entryCount = bytesToInt(dirNumBuffer);
			
			// save position of first entry
			int startPos = seek(getPosition());
			
			nextOffset = 0;
			
			// read next ifd offset, if this is ifd0
			if (ifdId == 1) {
				// next ifd offset follows the count and all 12 byte entries
				int nextOffsetPos = ifdOffset+2+(entryCount*12);
				
				// seek to position and read next ifd offset
				seekRelativeToExif(nextOffsetPos);
				byte[] nextOffsetBuffer = new byte[4];
				if (readFully(nextOffsetBuffer) != 0) {
					return null;
				}
				nextOffset = bytesToInt(nextOffsetBuffer);
				
				// seek to start of entries
				seek(startPos);
			}
			
			ifd = newIfd(ifdId, entryCount, nextOffset);
			
			// read ifd
			for (int i = 0; i < entryCount; i++) {
				dirEntry = new DirectoryEntry();
				
				// seek to start of ifd entry section
				seek(startPos);
				
				// read first 12 bytes of ifd entry into buffer
				if (readFully(entryBuffer) != 0) {
					return null;
				}
				
				// read tiff tag
				byte[] tempArr = {entryBuffer[0],entryBuffer[1]};
				dirEntry.tag = bytesToInt(tempArr);
				
				// read type
				tempArr[0] = entryBuffer[2];
				tempArr[1] = entryBuffer[3];
				dirEntry.type = bytesToInt(tempArr);
				
				// read count
				tempArr = new byte[4];
				tempArr[0] = entryBuffer[4];
				tempArr[1] = entryBuffer[5];
				tempArr[2] = entryBuffer[6];
				tempArr[3] = entryBuffer[7];
				dirEntry.count = bytesToInt(tempArr);
				
				// read value offset
				tempArr = new byte[4];
				tempArr[0] = entryBuffer[8];
				tempArr[1] = entryBuffer[9];
				tempArr[2] = entryBuffer[10];
				tempArr[3] = entryBuffer[11];
				dirEntry.valueOffset = bytesToInt(tempArr);					
				
				// add offset buffer for resolving short value arrays
				// offset buffer always contains four bytes
				byte[] offsetBuffer = new byte[4];
				offsetBuffer[0] = entryBuffer[8];
				offsetBuffer[1] = entryBuffer[9];
				offsetBuffer[2] = entryBuffer[10];
				offsetBuffer[3] = entryBuffer[11];
				
				// save position of next entry
				startPos = seek(getPosition());
				
				// read tag value according to its type
				if (dirEntry.type == 0x0002 || dirEntry.type == 0x0007) {
					// type is ascii string or undefined
					if (dirEntry.count <= 4) {
						// inline value, create entry and store beginning of offset buffer
						addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,null,offsetBuffer);
						continue;
					}
					else {
						// stored at offset, read at offset
						byte[] targetBuffer = scratchBuffer;
						if (dirEntry.count > scratchBuffer.length) {
							// too much data for buffer, check if it's even possible
							byte[] largeScratchBuffer = null;
							if (dirEntry.count < exifSegment.length) {
								largeScratchBuffer = new byte[dirEntry.count];
							}
							
							if (largeScratchBuffer == null) {
								// cant possibly hold the data, add entry and continue
								addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,null,null);
								continue;
							}
							else {
								// clear and use the larger buffer
								for (int j = 0; j < dirEntry.count; j++) {
									largeScratchBuffer[j] = 0;
								}
								targetBuffer = largeScratchBuffer;
							}
						}
						
						// seek and read at buffer
						seekRelativeToExif(dirEntry.valueOffset);
						byte [] tempBuf = new byte[dirEntry.count];
						if (readFully(tempBuf) != 0) {
							addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,null,null);
							continue;
						}
						else {
							System.arraycopy(tempBuf, 0, targetBuffer, 0, tempBuf.length);
							// store at offset in entry
							addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,null,targetBuffer);
							continue;
						}
					}
				}
				else if (dirEntry.type == 0x0005 || dirEntry.type == 0x000a) {
					// type is rational, we don't know if it's signed
					// read value pairs at offset
					int intValueCount = dirEntry.count*2;
					int fractBytesCount = intValueCount*4;

					if (dirEntry.count <= 0 || (long)dirEntry.count*8 >= exifSegment.length) {
						// cant possibly hold the data, add entry and continue
						addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,null,null);
						continue;
					}
					else {
						// seek and read at buffer
						int[] fractionValues = new int[intValueCount];
						seekRelativeToExif(dirEntry.valueOffset);
						byte[] fractBuffer = new byte[fractBytesCount];
						
						// read
						if (readFully(fractBuffer) != 0) {
							// out of bytes
							// add entry and continue
							addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,null,null);
							continue;
						}
						else {
							// everything fine
							// convert byte buffer to int array
							byte[] intBytes = new byte[4];
							
							for (int j = 0; j < intValueCount; j++) {
								intBytes[0] = fractBuffer[j*4];
								intBytes[1] = fractBuffer[j*4+1];
								intBytes[2] = fractBuffer[j*4+2];
								intBytes[3] = fractBuffer[j*4+3];
								fractionValues[j] = bytesToInt(intBytes);
							}
							
							// store at int array in entry
							addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,fractionValues,null);
							continue;
						}
					}
				}
				else if (dirEntry.type == 1 || dirEntry.type == 3 || dirEntry.type == 4 || 
						 dirEntry.type == 6 || dirEntry.type == 8 || dirEntry.type == 9) {
					// one byte, unsigned short, unsigned long, byte, short, and long
					// store in one or multiple
					if (dirEntry.count <= 1) {
						// inline value
						int singleValue = dirEntry.valueOffset;
						
						// convert/truncate on bytes or short
						if (dirEntry.type == 1 || dirEntry.type == 6) {
							// signed or unsigned byte
							singleValue = offsetBuffer[0] & 0xff;
						}
						else if (dirEntry.type == 3 || dirEntry.type == 8) {
							tempArr = new byte[] {offsetBuffer[0], offsetBuffer[1]};
							singleValue = bytesToInt(tempArr);
						}
						
						// create set array
						int[] intValues = new int[1];
						intValues[0] = singleValue;
						addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,intValues,null);
						continue;
					}
					else {
						// calculate number of bytes to read
						int valueSize = 4;
						if (dirEntry.type == 1 || dirEntry.type == 6) {
							valueSize = 1;
						}
						else if (dirEntry.type == 3 || dirEntry.type == 8) {
							valueSize = 2;
						}
						
						int[] intValues = null;
						if ((long)dirEntry.count*4 < exifSegment.length) {
							intValues = new int[dirEntry.count];
						}
						
						if (intValues == null) {
							// cant possibly hold the data, add entry and continue
							addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,null,null);
							continue;
						}
						else {
							int byteCount = (dirEntry.count*valueSize);
							if (byteCount <= 4) {
								// data inline in offset
								if (valueSize == 1) {
									// bytes
									for (int j = 0; j < dirEntry.count; j++) {
										intValues[j] = offsetBuffer[j] & 0xff;
									}
								}
								else if (valueSize == 2) {
									// shorts
									for (int j = 0; j < 2; j++) {
										tempArr = new byte[2];
										tempArr[0] = offsetBuffer[j*2];
										tempArr[1] = offsetBuffer[(j*2)+1];
										intValues[j] = bytesToInt(tempArr);
									}
								}
								
								// create set entry and continue
								addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,intValues,null);
								continue;
							}
							else {
								// data not inline in offset, read
								seekRelativeToExif(dirEntry.valueOffset);
								byte[] valueBytes = new byte[byteCount];
								
								// read value bytes
								if (readFully(valueBytes) != 0) {
									// not enough bytes for the value, add entry and continue
									addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,null,null);
									continue;
								}
								else {
									if (valueBytes.length > scratchBuffer.length) {
										// too much data for the scratch buffer, use a larger one
										scratchBuffer = new byte[valueBytes.length];
									}
									System.arraycopy(valueBytes, 0, scratchBuffer, 0, valueBytes.length);
									
									// read all ints
									for (int j = 0; j < dirEntry.count; j++) {
										int value = 0;
										if (valueSize == 4) {
											// form number using four bytes
											tempArr = new byte[4];
											tempArr[0] = scratchBuffer[j*valueSize];
											tempArr[1] = scratchBuffer[(j*valueSize)+1];
											tempArr[2] = scratchBuffer[(j*valueSize)+2];
											tempArr[3] = scratchBuffer[(j*valueSize)+3];
											value = bytesToInt(tempArr);
										}
										else if (valueSize == 2) {
											tempArr = new byte[2];
											tempArr[0] = scratchBuffer[j*valueSize];
											tempArr[1] = scratchBuffer[(j*valueSize)+1];
											value = bytesToInt(tempArr);
										}
										else if (valueSize == 1) {
											value = scratchBuffer[j] & 0xff;
										}
										
										// add int to array
										intValues[j] = value;
									}
									
									// create set entry and continue
									addEntry(ifd,dirEntry.tag,dirEntry.type,dirEntry.count,intValues,null);
									continue;
								}
							}
							
						}
					}
				}
			}
			
			// check if specified ifd is thumbnail ifd
			if (ifdId == 2) {
				// find jpeg raw thumbnail location
				int rawThumbnailOffset = 0;
				IfdEntry entry;
				
				if ((entry = findEntry(ifd,0x0201)) != null && entry.errorFlag == 0) {
					rawThumbnailOffset = entry.intValues[0];
				}
				
				if (rawThumbnailOffset > 0) {
					// raw thumbnail found, find thumbnail length
					if ((entry = findEntry(ifd,0x0202)) != null && entry.errorFlag == 0) {
						int thumbnailLength = entry.intValues[0];
						if (thumbnailLength > 0 && 10L+exifOffset+rawThumbnailOffset+thumbnailLength <= this.length) {
							// thumbnail length found, find position in file and read
							ifd.rawData = new byte[thumbnailLength];
							if (seekRelativeToExif(rawThumbnailOffset) != -1) {
								if (readFully(ifd.rawData) != 0) {
									// read fault
									ifd.rawData = null;
								}
							}
							else {
								// raw thumbnail not found
								ifd.rawData = null;
							}
						}
					}
				}
			}
			
			return ifd;
		}
		else {
			return null;
		}
	}
	
	// helper methods
	private Ifd newIfd(int ifdId, int numEntries, int nextOffset) {
		Ifd res = new Ifd();
		
		res.id = ifdId;
		res.entryCount  = numEntries;
		res.nextOffset  = nextOffset;
		
		return res;
	}
	
	private Ifd findIfd(Ifd[] ifdSet, int ifdId) {
		// ifd array provided
		if (ifdSet != null) {
			// check if each ifd exists and matches the provided id
			for (int i = 0; ifdSet[i] != null; i++) {
				if (ifdSet[i].id == ifdId) {
					return ifdSet[i];
				}
			}
			
			// wasn't found, return
			return null;
		}
		else {
			return null;
		}
	}
	
	private IfdEntry addEntry(Ifd dir, int dirTag, int dirType, int dirCount, int[] intValues, byte[] byteValues) {
		IfdEntry res = new IfdEntry();
		
		int i;
		
		res.tag   = dirTag;
		res.type  = dirType;
		res.count = dirCount;
		
		if (dirCount > 0) {
			if (intValues != null) {
				// create array, rationals hold two ints per value
				if (dirType == 5 || dirType == 10) {
					dirCount = dirCount*2;
				}
				
				res.intValues = new int[dirCount];
				for (i = 0; i < dirCount; i++) {
					res.intValues[i] = intValues[i];
				}
			}
			else if (byteValues != null) {
				// create array
				res.byteValues = new byte[dirCount];
				for (i = 0; i < dirCount; i++) {
					res.byteValues[i] = byteValues[i];
				}
			}
			else {
				// no values
				res.errorFlag = 1;
			}
		}
		else {
			res.errorFlag = 1;
		}
		
		// find position to add entry at
		IfdEntry current;
		if (dir.firstEntry == null) {
			dir.firstEntry = res;
		}
		else {
			// go to last item and append
			current = dir.firstEntry;
			while (current.next != null) {
				current = current.next;
			}
			current.next = res;
			res.prev = current;
		}
		
		return res;
	}
	
	private IfdEntry findEntry(Ifd dir, int dirTag) {
		IfdEntry current = null;
		
		if (dir != null) {
			// does directory have a head
			// loop through values
			current = dir.firstEntry;
			while (current != null) {
				if (current.tag == dirTag) {
					return current;
				}
				current = current.next;
			}
			
			// wasn't found
			return current;
		}
		else {
			// directory null
			return current;
		}
	}
	
	// stream methods
	private void close() {
		if (stream != null) {
			try {
				this.stream.close();
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	private int readFully(byte[] dest) {
		int res = 0;
		
		// do we use buffer, stream or both sources
		if (position+dest.length <= bytesRead) {
			// buffer only
			for (int i = 0; i < dest.length; i++) {
				dest[i] = buffer.get(position+i);
			}
			position += dest.length;
		}
		else if (position < bytesRead && position+dest.length > bytesRead) {
			// buffer and stream
			// buffer portion
			for (int i = 0; i < bytesRead-position; i++) {
				dest[i] = buffer.get(position+i);
			}
			
			// stream portion
			int streamSize = position+dest.length-bytesRead;
			position += bytesRead-position;
			byte[] streamBuffer = new byte[streamSize];
			res = readFromStream(streamBuffer);
			if (res != 0) {
				return res;
			}
			res = 0;
			
			// add to buffer
			for (int i = 0; i < streamBuffer.length; i++) {
				buffer.add(streamBuffer[i]);
				dest[dest.length-streamSize+i] = streamBuffer[i];
			}
			position += streamBuffer.length;		}
		else if (position == bytesRead) {
			// stream only
			res = readFromStream(dest);
			if (res != 0) {
				return res;
			}
			res = 0;
			
			// add to buffer
			for (byte d : dest) {
				buffer.add(d);
			}
			position += dest.length;
		}
		else {
			// stream seek and read
			// skip to position
			int streamSeekSize = position-bytesRead;
			byte[] streamSeekBuffer = new byte[streamSeekSize];
			
			// read
			res = readFromStream(streamSeekBuffer);
			if (res != 0) {
				return res;
			}
			
			// add to buffer
			for (byte d : streamSeekBuffer) {
				buffer.add(d);
			}
			
			// read portion
			res = readFromStream(dest);
			if (res != 0) {
				return res;
			}
			res = 0;
			
			// add to buffer
			for (byte d : dest) {
				buffer.add(d);
			}
			position += dest.length;
		}
		
		return res;
	}
	
	private int readFromStream(byte[] dest) {
		try {
			byte[] tempBuffer = new byte[dest.length];
			int res = 0;
			
			// read
			int remaining = dest.length;
			while ((res = stream.read(tempBuffer)) != -1) {
				bytesRead += res;
				System.arraycopy(tempBuffer,0,dest,dest.length-remaining,res);
				remaining -= res;
				
				if (remaining <= 0) {
					break;
				}
				
				// create a new buffer to hold remaining bytes
				tempBuffer = new byte[remaining];
			}
			
			if (res == -1) {
				// end of stream reached, the bytes read are not kept in the buffer
				bytesRead -= dest.length-remaining;
				return -2;
			}
			
			// check if even enough bytes were read
			if (remaining > 0) {
				// not enough bytes, return
				return 1;
			}
			else {
				// everything went fine, return
				return 0;
			}
			
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			return -2;
		}
	}
	
	private int seek(int offset) {
		int res;
		
		if (offset < 0 || offset >= this.length) {
			res = -1;
		}
		else {
			this.position = offset;
			res = this.position;
		}
		
		return res;
	}
	
	private int seekRelativeToExif(int offset) {
		long newPoint = 10L+exifOffset+offset;
		int res;
		
		if (newPoint < 0 || newPoint >= this.length) {
			res = -1;
		}
		else {
			this.position = (int)newPoint;
			res = this.position;
		}
		
		return res;
	}
	
	private int getPosition() {
		return position;
	}
	
	// utility methods
	private int bytesToInt(byte[] bytes) {
		int res = 0;
		
		for (int i = 0; i < bytes.length; i++) {
			if (littleEndian) {
				res += (bytes[i] & 0xff) << (8*i);
			}
			else {
				res += (bytes[i] & 0xff) << (8*((bytes.length-i)-1));
			}
		}
		
		return res;
	}
	
	// structs
	class ExifSegment {
		int marker;
		int length;
		byte[]			identifier;
		
		TiffHeader		tiffHeader;
		
		public ExifSegment() {
			identifier = new byte[6];
		}
	}
	
	class TiffHeader {
		int byteOrder;
		int magic;
		int ifd0Offset;
	}
	
	class Ifd {
		public IfdEntry 	firstEntry;
		public int 			id;
		public int 			entryCount;
		public int			nextOffset;
		public byte[]		rawData;
	}
	
	class IfdEntry {
		public int			tag;
		public int			type;
		public int			count;
		
		public int[]		intValues;
		public byte[]		byteValues;
		
		IfdEntry	prev;
		IfdEntry	next;
		
		public int			errorFlag;    // 0 if no error, 1 if problem with value
	}
	
	class DirectoryEntry {
		public int tag;
		public int type;
		public int count;
		public int valueOffset;
	}
}
