/*
 * Stores 3D point records in a relational table keyed by Hilbert codes and reads them back by
 * bounding box. Except for the deprecated insert, every loading method starts with
 * writePartitions, which computes each record's code and spreads the lines over temporary
 * partition files by code.mod, so all records of one code land in the same file. getHilbertMap or
 * getHilbertMapBinary then groups each partition by code, deletes the file, and builds one payload
 * per code: either ';'-joined text or packed bytes, on up to 40 threads. The payloads become one
 * row per code through the insert methods, or a bar-separated file that load bulk-loads. query
 * turns a box into code ranges and parses text payloads back into points; methods that use conn
 * need open first.
 */
package storage;

import algorithm.Hilbert;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.sql.rowset.serial.SerialBlob;

public class DataBase {

	/**
	 * Set only by open and shared by every statement built later; it stays null if connecting
	 * fails.
	 */
	private Connection conn;
	private String url;
	private final static int FLOAT_LENGTH = 4;
	private final static int SHORT_LENGTH = 2;
	/**
	 * Byte size of one packed record: four 4-byte floats plus three 2-byte shorts, 4*4 + 3*2 = 22.
	 */
	private final static int DATA_LENGTH = 4 * FLOAT_LENGTH + 3 * SHORT_LENGTH;

	/**
	 * Only stores the JDBC URL; no connection is made until open.
	 */
	public DataBase(String url) {
		this.url = url;
	}

	public void open() {
		try {
			// A failed connect is only printed, so conn stays unset and later calls fail when they
			// use it.
			conn = DriverManager.getConnection(url, "root", "root");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			// Needs a prior successful open; with conn still null this throws
			// NullPointerException, which the SQLException handler does not catch.
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads up to recordNum lines straight from src and runs one statement per point. Each point
	 * is stored as "x,y,z;", and when a row with the same key already exists, the update clause
	 * appends the text to that row's Data instead of adding a row.
	 */
	@Deprecated
	public void insert(String src, int level, int recordNum, Hilbert hilbert) {
		File file = new File(src);
		// Every row written in this call gets the source file's last-modified time as its
		// timestamp.
		Date date = new Date(file.lastModified());

		PreparedStatement insertPs = null;

		// Five parameters: the four column values, then the same text again for the concat in the
		// update clause.
		String insertSql = "insert ignore into infocolor values(?,?,?,?)" + " on duplicate key update "
				+ "Data=concat(Data, ?)";
		try {
			insertPs = conn.prepareStatement(insertSql);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null;
			// lineCount counts lines read, so at most recordNum points are stored.
			for (int lineCount = 0; (line = reader.readLine()) != null && lineCount < recordNum; lineCount++) {
				String[] split = line.trim().split(",");
				Point p = new Point(Double.parseDouble(split[0]), Double.parseDouble(split[1]),
						Double.parseDouble(split[2]));
				Code code = hilbert.getCode(p, level);

				// Coordinates are rebuilt from the parsed doubles, so fields after the third are
				// dropped and numbers come back in Double.toString form.
				String data = p.getX() + "," + p.getY() + "," + p.getZ() + ";";

				int pos = 1;
				try {
					insertPs.setLong(pos++, code.getHigh());
					insertPs.setLong(pos++, code.getLow());
					insertPs.setTimestamp(pos++, new Timestamp(date.getTime()));
					insertPs.setString(pos++, data);
					insertPs.setString(pos++, data);

					insertPs.executeUpdate();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			reader.close();
			insertPs.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the number of distinct codes written. Because writePartitions routes each code to
	 * exactly one partition file, adding up the map sizes per partition counts each code once.
	 */
	public long insert(String src, int level, String tempDir, int recordNum, int partitions, Hilbert hilbert) {
		writePartitions(src, level, tempDir, hilbert, recordNum, partitions);

		File file = new File(src);
		Date date = new Date(file.lastModified());

		// With insert ignore, a row that collides with an existing unique key is skipped instead
		// of failing the statement.
		String insertSql = "insert ignore into infocolor values(?,?,?,?)";
		PreparedStatement insertPs = null;
		try {
			insertPs = conn.prepareStatement(insertSql);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		long codeCount = 0;
		for (int i = 0; i < partitions; i++) {
			System.out.println("file " + i);
			// getHilbertMap deletes the partition file after grouping it, so each partition is
			// loaded once per call.
			Map<Code, String> codeMap = getHilbertMap(tempDir + "/hilbert.part." + i, hilbert);
			codeCount += codeMap.size();

			Iterator<Entry<Code, String>> it = codeMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<Code, String> entry = it.next();

				Code code = entry.getKey();

				int pos = 1;
				try {
					insertPs.setLong(pos++, code.getHigh());
					insertPs.setLong(pos++, code.getLow());
					insertPs.setTimestamp(pos++, new Timestamp(date.getTime()));
					insertPs.setString(pos++, entry.getValue());

					insertPs.executeUpdate();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			insertPs.close();
		} catch (SQLException e2) {
			e2.printStackTrace();
		}

		return codeCount;
	}

	/**
	 * Packed-binary twin of batchInsert: getHilbertMapBinary turns each code's records into one
	 * byte array, stored as a blob in binarycolor. Rows go out in multi-row statements of
	 * batchSize tuples, and codes that do not fill a last batch go into one statement sized to
	 * fit. Each source line must carry seven numeric comma fields.
	 */
	public long binaryBatchInsert(String src, int level, String tempDir, int recordNum, int partitions, int batchSize,
			Hilbert hilbert) {
		System.out.println("level: " + level + " recordNum: " + recordNum + " partitions: " + partitions
				+ " batchSize: " + batchSize);

		writePartitions(src, level, tempDir, hilbert, recordNum, partitions);

		File file = new File(src);
		Date date = new Date(file.lastModified());

		// The statement text holds batchSize tuples of four placeholders; for example, batchSize 3
		// gives values(?,?,?,?),(?,?,?,?),(?,?,?,?).
		String insertSql = "insert ignore into binarycolor values";
		for (int i = 0; i < batchSize - 1; i++) {
			insertSql += "(?,?,?,?),";
		}
		insertSql += "(?,?,?,?)";
		PreparedStatement insertPs = null;
		try {
			insertPs = conn.prepareStatement(insertSql);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		long codeCount = 0;

		for (int i = 0; i < partitions; i++) {
			// Percent of partitions started, with integer division; for example, i 1 of 3 prints
			// 33.
			System.out.println("complete %" + i * 100 / partitions);

			// The single insertPs is reused across partitions. batchPos restarts at 1 here because
			// a partition's whole batches always end with a flush.
			Map<Code, byte[]> codeMap = getHilbertMapBinary(tempDir + "/hilbert.part." + i, hilbert);
			codeCount += codeMap.size();

			Iterator<Entry<Code, byte[]>> it = codeMap.entrySet().iterator();
			int leftCodeNum = codeMap.size();
			int batchPos = 1;
			System.out.print("\tleftCodeNum: " + leftCodeNum);
			// Codes are consumed only in whole batches, because leftCodeNum drops by batchSize
			// only when a full statement is bound. On exit, exactly leftCodeNum entries remain in
			// the iterator.
			while (it.hasNext() && leftCodeNum >= batchSize) {
				Entry<Code, byte[]> entry = it.next();

				Code code = entry.getKey();

				// Number of records packed in this code's group, at 22 bytes each; groups above
				// 100000 records are logged before and after binding.
				int count = entry.getValue().length / DATA_LENGTH;
				if (count > 100000) {
					System.out.println("begin: " + count);
				}

				try {
					insertPs.setLong(batchPos++, code.getHigh());
					insertPs.setLong(batchPos++, code.getLow());
					insertPs.setTimestamp(batchPos++, new Timestamp(date.getTime()));
					insertPs.setBlob(batchPos++, new SerialBlob(entry.getValue()));

					// After batchSize rows batchPos equals batchSize*4+1 (13 for batchSize 3), so
					// the statement runs and binding restarts at parameter 1.
					if (batchPos == batchSize * 4 + 1) {
						batchPos = 1;
						leftCodeNum -= batchSize;
						insertPs.executeUpdate();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}

				if (count > 100000) {
					System.out.println("end: " + count);
				}
			}
			System.out.println();
			// for the left codes
			if (it.hasNext()) {
				// Remainder path. For example, 10 codes with batchSize 3 run three full statements
				// for 9 codes, which leaves leftCodeNum 1 and a one-tuple statement here. With
				// fewer codes than batchSize, all of them go here.
				insertSql = "insert ignore into binarycolor values";
				for (int j = 0; j < leftCodeNum - 1; j++) {
					insertSql += "(?,?,?,?),";
				}
				insertSql += "(?,?,?,?)";
				PreparedStatement leftInsertPs = null;
				try {
					leftInsertPs = conn.prepareStatement(insertSql);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}

				batchPos = 1;
				while (it.hasNext()) {
					Entry<Code, byte[]> entry = it.next();

					Code code = entry.getKey();

					try {
						leftInsertPs.setLong(batchPos++, code.getHigh());
						leftInsertPs.setLong(batchPos++, code.getLow());
						leftInsertPs.setTimestamp(batchPos++, new Timestamp(date.getTime()));
						leftInsertPs.setBlob(batchPos++, new SerialBlob(entry.getValue()));
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				try {
					leftInsertPs.executeUpdate();
					leftInsertPs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		System.out.println("complete %100");

		try {
			insertPs.close();
		} catch (SQLException e2) {
			e2.printStackTrace();
		}

		return codeCount;
	}

	/**
	 * Text version of binaryBatchInsert: payloads are ';'-joined record lines from getHilbertMap,
	 * written to infocolor in statements of batchSize rows plus one sized remainder statement per
	 * partition.
	 */
	public long batchInsert(String src, int level, String tempDir, int recordNum, int partitions, int batchSize,
			Hilbert hilbert) {
		System.out.println("level: " + level + " recordNum: " + recordNum + " partitions: " + partitions
				+ " batchSize: " + batchSize);

		writePartitions(src, level, tempDir, hilbert, recordNum, partitions);

		File file = new File(src);
		Date date = new Date(file.lastModified());

		String insertSql = "insert ignore into infocolor values";
		for (int i = 0; i < batchSize - 1; i++) {
			insertSql += "(?,?,?,?),";
		}
		insertSql += "(?,?,?,?)";
		PreparedStatement insertPs = null;
		try {
			insertPs = conn.prepareStatement(insertSql);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		long codeCount = 0;

		for (int i = 0; i < partitions; i++) {
			System.out.println("complete %" + i * 100 / partitions);

			Map<Code, String> codeMap = getHilbertMap(tempDir + "/hilbert.part." + i, hilbert);
			codeCount += codeMap.size();

			Iterator<Entry<Code, String>> it = codeMap.entrySet().iterator();
			int leftCodeNum = codeMap.size();
			int batchPos = 1;
			System.out.print("\tleftCodeNum: " + leftCodeNum);
			while (it.hasNext() && leftCodeNum >= batchSize) {
				Entry<Code, String> entry = it.next();

				Code code = entry.getKey();

				// Prints every payload length, one per code, on the same progress line.
				System.out.print("\t" + entry.getValue().length());

				if (entry.getValue().length() > 100000) {
					System.out.println("begin: " + entry.getValue().length());
				}
				try {
					insertPs.setLong(batchPos++, code.getHigh());
					insertPs.setLong(batchPos++, code.getLow());
					insertPs.setTimestamp(batchPos++, new Timestamp(date.getTime()));
					insertPs.setString(batchPos++, entry.getValue());

					if (batchPos == batchSize * 4 + 1) {
						batchPos = 1;
						leftCodeNum -= batchSize;
						insertPs.executeUpdate();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}

				if (entry.getValue().length() > 100000) {
					System.out.println("end: " + entry.getValue().length());
				}
			}
			System.out.println();
			// for the left codes
			if (it.hasNext()) {
				insertSql = "insert ignore into infocolor values";
				for (int j = 0; j < leftCodeNum - 1; j++) {
					insertSql += "(?,?,?,?),";
				}
				insertSql += "(?,?,?,?)";
				PreparedStatement leftInsertPs = null;
				try {
					leftInsertPs = conn.prepareStatement(insertSql);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}

				batchPos = 1;
				while (it.hasNext()) {
					Entry<Code, String> entry = it.next();

					Code code = entry.getKey();

					try {
						leftInsertPs.setLong(batchPos++, code.getHigh());
						leftInsertPs.setLong(batchPos++, code.getLow());
						leftInsertPs.setTimestamp(batchPos++, new Timestamp(date.getTime()));
						leftInsertPs.setString(batchPos++, entry.getValue());
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				try {
					leftInsertPs.executeUpdate();
					leftInsertPs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		System.out.println("complete %100");

		try {
			insertPs.close();
		} catch (SQLException e2) {
			e2.printStackTrace();
		}

		return codeCount;
	}

	/**
	 * Reads at most recordNum lines of src and computes each point's code at level from the first
	 * three comma fields. It then appends "code line" to partition file code.mod(partitions) under
	 * dest, overwriting files from earlier runs. Since all records of one code share a file, each
	 * partition can later be grouped on its own. The return value is always 0.
	 */
	public int writePartitions(String src, int level, String dest, Hilbert hilbert, long recordNum, int partitions) {
		BufferedReader reader = null;
		BufferedWriter[] writer = new BufferedWriter[partitions];
		try {
			reader = new BufferedReader(new FileReader(src));
			for (int i = 0; i < partitions; i++)
				writer[i] = new BufferedWriter(new FileWriter(dest + "/" + "hilbert.part." + i));
		} catch (IOException e) {
			e.printStackTrace();
		}
		String line = null;
		long lineCount = 0;
		try {
			// readLine runs before the count test, so one line past recordNum is read but not
			// written.
			while ((line = reader.readLine()) != null && lineCount < recordNum) {

				String[] split = line.trim().split(",");
				Point p = new Point(Double.parseDouble(split[0]), Double.parseDouble(split[1]),
						Double.parseDouble(split[2]));

				Code code = hilbert.getCode(p, level);

				// The code is followed by a single space; readers split on spaces, so only the
				// text up to the next space in the trimmed line survives.
				writer[code.mod(partitions)].write(code + " " + line.trim() + "\n");

				lineCount++;
				// Progress is printed every 10,000,000 lines.
				if (lineCount % 10000000 == 0) {
					System.out.println("current record num " + lineCount / 10000000 + "kw");
				}
			}
			for (int i = 0; i < partitions; i++) {
				writer[i].close();
			}
			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Writes tempDir/load.file with one line per code, high|low|timestamp|payload, and overwrites
	 * it on each call. Returns the distinct code count, as insert does.
	 */
	public long writeLoadFile(String src, int level, String tempDir, int recordNum, int partitions, Hilbert hilbert) {
		writePartitions(src, level, tempDir, hilbert, recordNum, partitions);

		File file = new File(src);
		Date date = new Date(file.lastModified());

		long codeCount = 0;

		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(tempDir + "/load.file"));
			for (int i = 0; i < partitions; i++) {
				System.out.println("file " + i);
				Map<Code, String> codeMap = getHilbertMap(tempDir + "/hilbert.part." + i, hilbert);
				codeCount += codeMap.size();

				Iterator<Entry<Code, String>> it = codeMap.entrySet().iterator();
				while (it.hasNext()) {
					Entry<Code, String> entry = it.next();

					Code code = entry.getKey();
					// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff, which the load
					// statement reads as the third field.
					Timestamp times = new Timestamp(date.getTime());
					writer.write(code.getHigh() + "|" + code.getLow() + "|" + times + "|" + entry.getValue() + "\n");
				}
			}
			writer.close();

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return codeCount;
	}

	/**
	 * Groups one partition file by code, deletes the file, and packs each group's records into one
	 * array of 22 bytes per record, in read order. Up to 2*TRD_NUM groups are packed on the
	 * calling thread; more go to multiThreadsMergeBinary.
	 */
	private Map<Code, byte[]> getHilbertMapBinary(String src, Hilbert hilbert) {
		BufferedReader reader = null;
		File srcFile = new File(src);
		try {
			reader = new BufferedReader(new FileReader(src));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		long count = 0;

		String line = null;
		Map<Code, Vector<String>> codeMap = new HashMap<Code, Vector<String>>();
		System.out.print("\tsrc: " + src);
		try {
			while ((line = reader.readLine()) != null) {
				// Partition lines are "code payload". split[0] is parsed back with Code.valueOf,
				// so the code's string form written by writePartitions must parse back to an equal
				// key.
				String[] split = line.trim().split(" ");

				Code code = Code.valueOf(split[0]);
				if (!codeMap.containsKey(code)) {
					codeMap.put(code, new Vector<String>());
				}
				codeMap.get(code).add(split[1].trim());
				// Because of the post-increment, the test sees 0, 100000, and so on, while the
				// print shows 1, 100001, and so on.
				if (count++ % 100000 == 0) {
					System.out.print("\t" + count);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The file is deleted after reading, even when an IOException above was only printed.
		srcFile.delete();

		System.out.print(" groups: " + codeMap.size());
		long begin = System.currentTimeMillis();

		Map<Code, byte[]> codeStrMap = null;
		// At most 2*TRD_NUM = 80 groups are packed inline; more groups are split across TRD_NUM
		// threads.
		if (codeMap.size() <= 2 * TRD_NUM) {
			codeStrMap = new HashMap<Code, byte[]>();

			Iterator<Entry<Code, Vector<String>>> iter = codeMap.entrySet().iterator();

			while (iter.hasNext()) {
				Entry<Code, Vector<String>> it = iter.next();
				Code key = it.getKey();
				Vector<String> values = it.getValue();

				// pack each record as 4 floats followed by 3 shorts
				byte[] val = new byte[DATA_LENGTH * values.size()];
				int fid_num = 7;
				int idx = 0;
				for (String value : values) {
					String[] fields = value.split(",");
					for (int i = 0; i < fid_num; i++) {
						if (i < 4) { // float
							ByteBuffer buf = ByteBuffer.allocate(FLOAT_LENGTH);
							buf.putFloat(Float.parseFloat(fields[i]));
							// Worked offset: record idx 2, float field 3 lands at 2*22 + 3*4 = 56.
							// ByteBuffer writes big-endian by default.
							System.arraycopy(buf.array(), 0, val, idx * DATA_LENGTH + i * FLOAT_LENGTH, FLOAT_LENGTH);
						} else { // short
							ByteBuffer buf = ByteBuffer.allocate(SHORT_LENGTH);
							buf.putShort(Short.parseShort(fields[i]));
							// Shorts follow the floats: record idx 2, field 5 lands at 2*22 + 16 +
							// (5-4)*2 = 62. Short.parseShort throws on non-integers or values
							// outside -32768..32767.
							System.arraycopy(buf.array(), 0, val,
									idx * DATA_LENGTH + 4 * FLOAT_LENGTH + (i - 4) * SHORT_LENGTH, SHORT_LENGTH);
						}
					}
					idx++;
				}

				codeStrMap.put(key, val);
			}
		} else {
			codeStrMap = multiThreadsMergeBinary(codeMap, count);
		}
		System.out.println("\ttotal: " + (System.currentTimeMillis() - begin) / 1000);

		return codeStrMap;
	}

	/**
	 * Uses the same balancing, threading and merge as multiThreadsMerge, but each thread packs
	 * bytes as getHilbertMapBinary does.
	 */
	private Map<Code, byte[]> multiThreadsMergeBinary(Map<Code, Vector<String>> codeMap, long count) {
		List<Map<Code, Vector<String>>> codeMaps = new ArrayList<Map<Code, Vector<String>>>();
		List<Map<Code, byte[]>> codeStrMaps = new ArrayList<Map<Code, byte[]>>();

		long per = count / TRD_NUM;
		long begin = System.currentTimeMillis();
		for (int i = 0; i < TRD_NUM; i++) {
			codeMaps.add(new HashMap<Code, Vector<String>>());
		}
		for (int i = 0; i < TRD_NUM; i++) {
			codeStrMaps.add(new HashMap<Code, byte[]>());
		}
		long now = 0;
		int tid = 0;
		System.out.print("\tbalancer: ");
		for (Map.Entry<Code, Vector<String>> entry : codeMap.entrySet()) {
			now += entry.getValue().size();
			if (tid < TRD_NUM - 1 && now > (tid + 1) * per) {
				System.out.print(now + "-");
				tid++;
			}
			codeMaps.get(tid).put(entry.getKey(), entry.getValue());
		}
		System.out.print(count + "\tprepare: " + (System.currentTimeMillis() - begin) / 1000);
		begin = System.currentTimeMillis();

		class IndexedThread implements Runnable {
			private final int tid;

			public IndexedThread(int tid) {
				this.tid = tid;
			}

			public void run() {
				Iterator<Entry<Code, Vector<String>>> iter = codeMaps.get(tid).entrySet().iterator();

				while (iter.hasNext()) {
					Entry<Code, Vector<String>> it = iter.next();
					Code key = it.getKey();
					Vector<String> values = it.getValue();

					// pack each record as 4 floats followed by 3 shorts
					byte[] val = new byte[DATA_LENGTH * values.size()];
					int fid_num = 7;
					int idx = 0;
					for (String value : values) {
						String[] fields = value.split(",");
						for (int i = 0; i < fid_num; i++) {
							if (i < 4) { // float
								ByteBuffer buf = ByteBuffer.allocate(FLOAT_LENGTH);
								buf.putFloat(Float.parseFloat(fields[i]));
								System.arraycopy(buf.array(), 0, val, idx * DATA_LENGTH + i * FLOAT_LENGTH,
										FLOAT_LENGTH);
							} else { // short
								ByteBuffer buf = ByteBuffer.allocate(SHORT_LENGTH);
								buf.putShort(Short.parseShort(fields[i]));
								System.arraycopy(buf.array(), 0, val,
										idx * DATA_LENGTH + 4 * FLOAT_LENGTH + (i - 4) * SHORT_LENGTH, SHORT_LENGTH);
							}
						}
						idx++;
					}

					codeStrMaps.get(tid).put(key, val);
				}
			}

		}

		IndexedThread[] processes = new IndexedThread[TRD_NUM];
		Thread[] threads = new Thread[TRD_NUM];
		for (int i = 0; i < TRD_NUM; i++) {
			processes[i] = new IndexedThread(i);
			String tsid = "thread" + i;

			threads[i] = new Thread(processes[i], tsid);
			threads[i].start();
		}
		for (int i = 0; i < TRD_NUM; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		System.out.print("\trun: " + (System.currentTimeMillis() - begin) / 1000);
		begin = System.currentTimeMillis();

		Map<Code, byte[]> ret = new HashMap<Code, byte[]>();
		for (int i = 0; i < TRD_NUM; ++i) {
			ret.putAll(codeStrMaps.get(i));
		}
		System.out.print("\tmerge: " + (System.currentTimeMillis() - begin) / 1000);
		begin = System.currentTimeMillis();
		return ret;
	}

	/**
	 * Text counterpart of getHilbertMapBinary: groups one partition file by code, deletes it, and
	 * joins each group's records into one payload, inline for at most 80 groups and on TRD_NUM
	 * threads otherwise.
	 */
	private Map<Code, String> getHilbertMap(String src, Hilbert hilbert) {
		BufferedReader reader = null;
		File srcFile = new File(src);
		try {
			reader = new BufferedReader(new FileReader(src));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		long count = 0;

		String line = null;
		Map<Code, Vector<String>> codeMap = new HashMap<Code, Vector<String>>();
		System.out.print("\tsrc: " + src);
		try {
			while ((line = reader.readLine()) != null) {
				String[] split = line.trim().split(" ");

				Code code = Code.valueOf(split[0]);
				if (!codeMap.containsKey(code)) {
					codeMap.put(code, new Vector<String>());
				}
				codeMap.get(code).add(split[1].trim());
				if (count++ % 100000 == 0) {
					System.out.print("\t" + count);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		srcFile.delete();

		System.out.print(" groups: " + codeMap.size());
		long begin = System.currentTimeMillis();

		Map<Code, String> codeStrMap = null;
		if (codeMap.size() <= 2 * TRD_NUM) {
			codeStrMap = new HashMap<Code, String>();

			Iterator<Entry<Code, Vector<String>>> iter = codeMap.entrySet().iterator();

			while (iter.hasNext()) {
				Entry<Code, Vector<String>> it = iter.next();
				Code key = it.getKey();
				Vector<String> values = it.getValue();

				// join the records with ';'
				String val = "";
				int idx = 0;
				for (String value : values) {
					val = val.concat(value);
					// Separators go only between records: values a, b, c give "a;b;c" with no
					// trailing ';'.
					if (++idx < values.size()) {
						val = val + ";";
					}
				}
				codeStrMap.put(key, val);
			}
		} else {
			codeStrMap = multiThreadsMerge(codeMap, count);
		}
		System.out.println("\ttotal: " + (System.currentTimeMillis() - begin) / 1000);

		return codeStrMap;
	}

	/**
	 * Number of worker threads per partition in both merge helpers; twice this value is the group
	 * count above which they are used.
	 */
	private final int TRD_NUM = 40;

	/**
	 * Splits the groups into TRD_NUM sub-maps with roughly equal record counts, joins each
	 * sub-map's groups on its own thread, waits for all threads, then merges the per-thread
	 * results. Each code sits in exactly one sub-map, so the merge never overwrites a key.
	 */
	private Map<Code, String> multiThreadsMerge(Map<Code, Vector<String>> codeMap, long count) {
		List<Map<Code, Vector<String>>> codeMaps = new ArrayList<Map<Code, Vector<String>>>();
		List<Map<Code, String>> codeStrMaps = new ArrayList<Map<Code, String>>();

		// per is the target record count per thread, taken from the caller's total of lines read.
		long per = count / TRD_NUM;
		long begin = System.currentTimeMillis();
		for (int i = 0; i < TRD_NUM; i++) {
			codeMaps.add(new HashMap<Code, Vector<String>>());
		}
		for (int i = 0; i < TRD_NUM; i++) {
			codeStrMaps.add(new HashMap<Code, String>());
		}
		long now = 0;
		int tid = 0;
		System.out.print("\tbalancer: ");
		for (Map.Entry<Code, Vector<String>> entry : codeMap.entrySet()) {
			now += entry.getValue().size();
			// The thread index moves on at most once per group, when the running total passes the
			// next boundary, and the crossing group goes to the new thread. Example: count 400
			// gives per 10; groups of 6 and 6 put the first in thread 0 and the second, reaching
			// 12, in thread 1. The last thread takes everything left.
			if (tid < TRD_NUM - 1 && now > (tid + 1) * per) {
				System.out.print(now + "-");
				tid++;
			}
			codeMaps.get(tid).put(entry.getKey(), entry.getValue());
		}
		System.out.print(count + "\tprepare: " + (System.currentTimeMillis() - begin) / 1000);
		begin = System.currentTimeMillis();

		class IndexedThread implements Runnable {
			private final int tid;

			public IndexedThread(int tid) {
				this.tid = tid;
			}

			public void run() {
				// Each thread reads only its own sub-map and writes only its own result map, so no
				// HashMap is written by two running threads.
				Iterator<Entry<Code, Vector<String>>> iter = codeMaps.get(tid).entrySet().iterator();

				while (iter.hasNext()) {
					Entry<Code, Vector<String>> it = iter.next();
					Code key = it.getKey();
					Vector<String> values = it.getValue();

					// join the records with ';'
					String val = "";
					int idx = 0;
					for (String value : values) {
						val = val.concat(value);
						if (++idx < values.size()) {
							val = val + ";";
						}
					}
					codeStrMaps.get(tid).put(key, val);
				}
			}

		}

		IndexedThread[] processes = new IndexedThread[TRD_NUM];
		Thread[] threads = new Thread[TRD_NUM];
		for (int i = 0; i < TRD_NUM; i++) {
			processes[i] = new IndexedThread(i);
			String tsid = "thread" + i;

			threads[i] = new Thread(processes[i], tsid);
			threads[i].start();
		}
		// join makes each finished thread's map writes visible here before the merge below.
		for (int i = 0; i < TRD_NUM; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		System.out.print("\trun: " + (System.currentTimeMillis() - begin) / 1000);
		begin = System.currentTimeMillis();

		Map<Code, String> ret = new HashMap<Code, String>();
		for (int i = 0; i < TRD_NUM; ++i) {
			ret.putAll(codeStrMaps.get(i));
		}
		System.out.print("\tmerge: " + (System.currentTimeMillis() - begin) / 1000);
		begin = System.currentTimeMillis();
		return ret;
	}

	/**
	 * Builds per-code payloads by appending to a string as lines arrive, with every record
	 * followed by ';', so "a;b;c;" ends with a separator, unlike getHilbertMap. Deletes the
	 * partition file after reading.
	 */
	private Map<Code, String> getHilbertMapSlow(String src, Hilbert hilbert) {
		BufferedReader reader = null;
		File srcFile = new File(src);
		try {
			reader = new BufferedReader(new FileReader(src));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		long count = 0;

		String line = null;
		Map<Code, String> codeMap = new HashMap<Code, String>();
		System.out.print("\tsrc: " + src);
		try {
			while ((line = reader.readLine()) != null) {
				String[] split = line.trim().split(" ");

				Code code = Code.valueOf(split[0]);
				if (codeMap.containsKey(code)) {
					String body = codeMap.get(code);
					body = body + split[1].trim();
					body = body + ";";
					codeMap.put(code, body);
				} else {
					codeMap.put(code, split[1].trim() + ";");
				}
				if (count++ % 100000 == 0) {
					System.out.print("\t" + count);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		srcFile.delete();

		return codeMap;
	}

	/**
	 * Writes the load file from src, then bulk-loads it with load data local infile. Because of
	 * replace, a row whose key already exists is overwritten by the file's row, not skipped as in
	 * the insert paths. Returns the driver's update count, or 0 if the statement fails.
	 */
	public int load(String src, int level, String tempDir, int recordNum, int partitions, Hilbert hilbert) {
		writeLoadFile(src, level, tempDir, recordNum, partitions, hilbert);

		// The Java literal '\\|' becomes '\|' in SQL, an escaped bar that matches writeLoadFile's
		// separator.
		String loadSql = "load data local infile ?"
				+ " replace into table infocolor fields terminated by '\\|'";

		PreparedStatement loadPs = null;
		int count = 0;
		try {
			loadPs = conn.prepareStatement(loadSql);
			int pos = 1;
			loadPs.setString(pos++, tempDir + "/load.file");

			count = loadPs.executeUpdate();
			loadPs.close();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		return count;
	}

	/**
	 * Returns the decoded points of every stored row that falls in the Hilbert code ranges
	 * Hilbert.getRange gives for the box at level.
	 */
	@SuppressWarnings("null")
	public List<Point> query(int level, Point leftBottom, Point rightTop) {
		List<Point> resultList = new ArrayList<Point>();

		if (leftBottom.getX() > rightTop.getX() || leftBottom.getY() > rightTop.getY()
				|| leftBottom.getZ() > rightTop.getZ()) {
			// An inverted box on any axis, or an empty range list below, gives an empty list
			// without querying.
			return resultList;
		}

		List<Range> rangeList = Hilbert.getRange(level, leftBottom, rightTop);
		System.out.println("got range");
		if (rangeList.size() == 0) {
			return resultList;
		}
		int batchSize = 1;
		int countHasResult = 0;

		// Each range binds 8 parameters: begin and end high, then begin high with its low bounds,
		// then end high with its low bounds.
		String querySql = "select " + "Data" + " from infocolor "
				+ "where Hcode > ? and Hcode < ? or Hcode = ? and Lcode >= ? and Lcode <= ? or Hcode = ? and Lcode >= ? and Lcode <= ?";
		for (int i = 1; i < batchSize; i++) {
			querySql += " or Hcode > ? and Hcode < ? or Hcode = ? and Lcode >= ? or Hcode = ? and Lcode <= ?";
		}
		try {
			PreparedStatement ps = conn.prepareStatement(querySql);
			int batchPos = 1;
			// leftNum is rangeList.size() mod batchSize; with batchSize 1 it is 0 and each range
			// runs as its own query.
			int leftNum = rangeList.size() - rangeList.size() / batchSize * batchSize;
			for (int i = 0; i < rangeList.size() - leftNum; i++) {
				Range temp = rangeList.get(i);

				ps.setLong(batchPos++, temp.getBegin().getHigh());
				ps.setLong(batchPos++, temp.getEnd().getHigh());

				// A range that spans several Hcodes takes the rest of its begin Hcode and the start
				// of its end Hcode.
				boolean oneHcode = temp.getBegin().getHigh() == temp.getEnd().getHigh();
				ps.setLong(batchPos++, temp.getBegin().getHigh());
				ps.setLong(batchPos++, temp.getBegin().getLow());
				// Example: begin (5,10), end (7,3) binds Hcode 5 with Lcode 10..Long.MAX_VALUE,
				// Hcode 7 with Lcode 0..3, and Hcode 6 through the open interval. With begin
				// (5,10), end (5,20) the open interval matches nothing and both equality clauses
				// bind Lcode 10..20.
				ps.setLong(batchPos++, oneHcode ? temp.getEnd().getLow() : Long.MAX_VALUE);

				ps.setLong(batchPos++, temp.getEnd().getHigh());
				ps.setLong(batchPos++, oneHcode ? temp.getBegin().getLow() : 0);
				ps.setLong(batchPos++, temp.getEnd().getLow());

				// Once all 8 parameters of every range in the batch are bound, batchPos is
				// batchSize*8+1; the query then runs and rows are decoded.
				if (batchPos == batchSize * 8 + 1) {
					ResultSet result = ps.executeQuery();
					batchPos = 1;

					boolean hasResult = false;
					while (result.next()) {
						hasResult = true;

						// Data holds ';'-separated records. The first three comma fields of each
						// become x, y, z, and any further fields are ignored.
						String[] pListString = result.getString(1).split(";");
						for (int j = 0; j < pListString.length; j++) {
							String[] pString = pListString[j].split(",");
							resultList.add(new Point(Double.valueOf(pString[0]), Double.valueOf(pString[1]),
									Double.valueOf(pString[2])));
						}
					}
					// countHasResult counts executed queries that returned at least one row; it is
					// only printed.
					if (hasResult)
						countHasResult++;
				}
			}
			if (leftNum > 0) {
				querySql = "select " + "Data" + " from infocolor "
						+ "where Hcode > ? and Hcode < ? or Hcode = ? and Lcode >= ? or Hcode = ? and Lcode <= ?";
				for (int i = 1; i < leftNum; i++) {
					querySql += " or Hcode > ? and Hcode < ? or Hcode = ? and Lcode >= ? or Hcode = ? and Lcode <= ?";
				}
				PreparedStatement leftQueryPs = null;
				try {
					leftQueryPs = conn.prepareStatement(querySql);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				batchPos = 1;
				for (int i = rangeList.size() - leftNum; i < rangeList.size(); i++) {
					Range temp = rangeList.get(i);

					leftQueryPs.setLong(batchPos++, temp.getBegin().getHigh());
					leftQueryPs.setLong(batchPos++, temp.getEnd().getHigh());

					leftQueryPs.setLong(batchPos++, temp.getBegin().getHigh());
					leftQueryPs.setLong(batchPos++, temp.getBegin().getLow());
					leftQueryPs.setLong(batchPos++, temp.getEnd().getLow());

					leftQueryPs.setLong(batchPos++, temp.getEnd().getHigh());
					leftQueryPs.setLong(batchPos++, temp.getBegin().getLow());
					leftQueryPs.setLong(batchPos++, temp.getEnd().getLow());
				}

				try {
					ResultSet result = leftQueryPs.executeQuery();
					batchPos = 1;

					boolean hasResult = false;
					while (result.next()) {
						hasResult = true;
						String[] pListString = result.getString(1).split(";");
						for (int j = 0; j < pListString.length; j++) {
							String[] pString = pListString[j].split(",");
							resultList.add(new Point(Double.valueOf(pString[0]), Double.valueOf(pString[1]),
									Double.valueOf(pString[2])));
						}
					}
					if (hasResult)
						countHasResult++;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		System.out.println("has result " + countHasResult);
		return resultList;
	}
}
