package jp.quadevex.concierge.plugin.ipapers.search.smart;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayList;

import jp.quadevex.concierge.framework.FrameworkPlugin;
import jp.quadevex.concierge.plugin.IPapersPlugin;

/**
 * Keeps the saved smart searches in the file ipapers/SmartSearch.txt of the local database
 * directory: one search a line, its fields separated by tabs (name, period, type, last search
 * time, then target, keyword and parameter of each query item).
 */
public class SmartQuery {
	private final ArrayList queries = new ArrayList();
	private final File file;

	public SmartQuery() {
		File dir = new File(FrameworkPlugin.getLocalDatabaseDirectory(), "ipapers");
		dir.mkdirs();
		file = new File(dir, "SmartSearch.txt");
		if (!file.exists()) return;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split("\t", -1);
				if (f.length < 4) continue;
				SmartSearch s = new SmartSearch();
				s.setName(f[0]);
				s.setPeriod(f[1]);
				s.setType(f[2]);
				s.setSearchTime(Timestamp.valueOf(f[3]));
				for (int i = 0; i < s.numberOfQuery() && 6 + 3 * i < f.length; i++) {
					s.get(i).setTarget(f[4 + 3 * i]);
					s.get(i).setKeyword(f[5 + 3 * i]);
					s.get(i).setParameter(f[6 + 3 * i]);
				}
				queries.add(s);
			}
		} catch (Exception e) {
			IPapersPlugin.log.error("could not read " + file + ": " + e.getMessage());
		}
	}

	public ArrayList getAllSmartQuery() {
		return new ArrayList(queries);
	}

	public void addQuery(SmartSearch item) {
		queries.add(item);
	}

	public void removeQuery(SmartSearch item) {
		queries.remove(item);
	}

	/** The item is kept by reference, so an update needs only the next saveFile. */
	public void updateQuery(SmartSearch item) {
		if (!queries.contains(item)) queries.add(item);
	}

	public void saveFile() {
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
			for (int i = 0; i < queries.size(); i++) {
				SmartSearch s = (SmartSearch) queries.get(i);
				StringBuffer line = new StringBuffer();
				line.append(s.getName()).append('\t').append(s.getPeriod()).append('\t').append(s.getType()).append('\t').append(s.getSearchTime());
				for (int j = 0; j < s.numberOfQuery(); j++)
					line.append('\t').append(s.get(j).getTarget()).append('\t').append(s.get(j).getKeyword()).append('\t').append(s.get(j).getParameter());
				out.println(line);
			}
		} catch (Exception e) {
			IPapersPlugin.log.error("could not write " + file + ": " + e.getMessage());
		}
	}
}
