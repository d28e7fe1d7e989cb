/*
 * Holds one career entry: a title plus start and end year-month pairs, each pair kept as two
 * strings. The start and end pairs use identical logic. Setters take the stored 'year-month' form
 * split on '-', or a year with a month number that indexes monthMMM. Getters rebuild that stored
 * form, a display form with the month first, or numbers, giving year -1 and month 0 when a part is
 * absent. Index 0 of monthMMM is a placeholder, so month numbers 1 to 12 index it directly.
 */
package jp.quadevex.concierge.util;

import jp.quadevex.concierge.framework.FrameworkPlugin;

/**
 * 職務経歴クラス
 * 
 *
 */
public class CurriculumVitaeData {
  /** 月(MMM表記)の配列 */
  public static final String monthMMM[] = {"none", FrameworkPlugin.getString("CurriculumVitaeData.1"), FrameworkPlugin.getString("CurriculumVitaeData.2"), FrameworkPlugin.getString("CurriculumVitaeData.3"),
    FrameworkPlugin.getString("CurriculumVitaeData.4"), FrameworkPlugin.getString("CurriculumVitaeData.5"), FrameworkPlugin.getString("CurriculumVitaeData.6"), FrameworkPlugin.getString("CurriculumVitaeData.7"),
    FrameworkPlugin.getString("CurriculumVitaeData.8"), FrameworkPlugin.getString("CurriculumVitaeData.9"), FrameworkPlugin.getString("CurriculumVitaeData.10"), FrameworkPlugin.getString("CurriculumVitaeData.11"),
    FrameworkPlugin.getString("CurriculumVitaeData.12")};
  /** 職務経歴名 */
  private String title = null;
  /** 職務開始年 */
  private String fromYY = null;
  /** 職務開始月 */
  private String fromMM = null;
  /** 職務終了年 */
  private String toYY = null;
  /** 職務終了月 */
  private String toMM = null;
  /** 区切り文字 */
  private static final String regex = "-";

  /**
   * コンストラクタ
   */
  public CurriculumVitaeData() {
    // With all parts empty, getFrom and getTo on a new instance each give just '-'.
    title = "";
    fromYY = "";
    fromMM = "";
    toYY = "";
    toMM = "";
  }
  /**
   * コンストラクタ
   * @param title 名称
   * @param from  開始
   * @param to    終了
   */
  public CurriculumVitaeData(String title, String from, String to) {
    // The setters map null arguments to empty strings, so no field is left null.
    this.setTitle(title);
    this.setFrom(from);
    this.setTo(to);
  }

  /**
   * 名称を設定する
   * @param title 名称
   */
  public void setTitle(String title) {
    if (title == null) {
      title = "";
    }
    this.title = title;
  }

  /**
   * 名称を取得する
   * @return 名称
   */
  public String getTitle() {
    if (title != null) {
      return title;
    }
    return "";
  }

  /**
   * 開始年月の表示用文字列を取得する
   * @return 表示用開始年月
   */
  public String getViewFrom() {
    // The month text comes first, followed by '. ', only when a month is present: month text M
    // with year 2010 gives 'M. 2010', and a year alone gives '2010'.
    String value = "";
    if (fromMM != null) {
      if (fromMM.length() > 0) {
        value = fromMM + ". ";
      }
    }
    if (fromYY != null) {
      value = value + fromYY;
    }
    return value;
  }

  /**
   * 開始年月の文字列を取得する
   * @return 格納用開始年月
   */
  public String getFrom() {
    String value = "";
    if (fromYY != null) {
      value = value + fromYY;
    }
    // The separator is always added, so an empty month gives '2010-' and an empty entry gives '-';
    // setFrom reads both back with an empty month.
    value = value + regex;
    if (fromMM != null) {
      value = value + fromMM;
    }
    return value;
  }

  /**
   * 開始年を取得する
   * @return 開始年
   */
  public int getFromYear() {
    if (fromYY != null) {
      if (fromYY.length() > 0) {
        try {
          // A year that is not an integer is swallowed and reported as -1, the same as no year.
          Integer value = Integer.valueOf(fromYY);
          return value.intValue();
        } catch (Exception ex) {
        }
      }
    }
    return -1;
  }

  /**
   * 開始月を取得する
   * @return 開始月
   */
  public int getFromMonth() {
    if (fromMM != null) {
      if (fromMM.length() > 0) {
        // The month text is compared with monthMMM, ignoring case, from index 1, so the matching
        // index is the month number; text matching no entry gives 0.
        for (int i = 1; i < monthMMM.length; i++) {
          if (monthMMM[i].equalsIgnoreCase(fromMM)) {
            return i;
          }
        }
      }
    }
    return 0;
  }

  /**
   * 開始年月を設定する
   * @param from 開始年月
   */
  public void setFrom(String from) {
    if (from == null) {
      from = "";
    }
    // split drops trailing empty strings. '2010-M' sets both parts, '2010' and '2010-' set only
    // the year, '-' yields no elements and clears both, and '2010-1-2' yields three elements and
    // also clears both.
    String[] values = from.split(regex);
    if (values.length == 1) {
      fromYY = values[0];
      fromMM = "";
    } else if (values.length == 2) {
      fromYY = values[0];
      fromMM = values[1];
    } else {
      fromYY = "";
      fromMM = "";
    }
  }

  /**
   * 開始年月を設定する
   * @param year 開始年
   * @param month 開始月
   */
  public void setFrom(String year, int month) {
    fromYY = "";
    fromMM = "";
    if (year != null) {
      if (year.length() > 0) {
        try {
          // Parsing and printing again normalizes the year, so '0042' is stored as '42';
          // non-numeric text leaves the year empty.
          Integer value = Integer.valueOf(year);
          fromYY = String.valueOf(value.intValue());
        } catch (Exception ex) {
        }
      }
    }
    // A month of 1 to 12 selects its text and 0 or below leaves the month empty; the value must
    // not exceed 12 because it indexes monthMMM directly.
    if (month > 0) {
      fromMM = monthMMM[month];
    }
  }

  /**
   * 開始年月を設定する
   * @param year 開始年
   * @param month 開始月
   */
  public void setFrom(int year, int month) {
    fromYY = "";
    fromMM = "";
    // The int year is stored unchecked, so 0 or a negative value also becomes the year text,
    // unlike the String overload, which requires a parseable number.
    fromYY = String.valueOf(year);
    if (month > 0) {
      fromMM = monthMMM[month];
    }
  }

  /**
   * 終了年月の表示用文字列を取得する
   * @return 表示用終了年月
   */
  public String getViewTo() {
    // Builds the end pair's display form with the same month-first rule as getViewFrom.
    String value = "";
    if (toMM != null) {
      if (toMM.length() > 0) {
        value = toMM + ". ";
      }
    }
    if (toYY != null) {
      value = value + toYY;
    }
    return value;
  }

  /**
   * 終了年月の文字列を取得する
   * @return 格納用終了年月
   */
  public String getTo() {
    String value = "";
    if (toYY != null) {
      value = value + toYY;
    }
    // As in getFrom, the separator is always present, so an end with no month gives a form such as
    // '2012-'.
    value = value + regex;
    if (toMM != null) {
      value = value + toMM;
    }
    return value;
  }

  /**
   * 終了年を取得する
   * @return 終了年
   */
  public int getToYear() {
    if (toYY != null) {
      if (toYY.length() > 0) {
        try {
          Integer value = Integer.valueOf(toYY);
          return value.intValue();
        } catch (Exception ex) {
        }
      }
    }
    return -1;
  }

  /**
   * 終了月を取得する
   * @return 終了月
   */
  public int getToMonth() {
    if (toMM != null) {
      if (toMM.length() > 0) {
        for (int i = 1; i < monthMMM.length; i++) {
          if (monthMMM[i].equalsIgnoreCase(toMM)) {
            return i;
          }
        }
      }
    }
    return 0;
  }

  /**
   * 終了年月を設定する
   * @param to 終了年月
   */
  public void setTo(String to) {
    if (to == null) {
      to = "";
    }
    // The same splitting rules as setFrom apply: '2012' sets only the end year, and more than one
    // '-' clears both parts.
    String[] values = to.split(regex);
    if (values.length == 1) {
      toYY = values[0];
      toMM = "";
    } else if (values.length == 2) {
      toYY = values[0];
      toMM = values[1];
    } else {
      toYY = "";
      toMM = "";
    }
  }

  /**
   * 終了年月を設定する
   * @param year 終了年
   * @param month 終了月
   */
  public void setTo(String year, int month) {
    toYY = "";
    toMM = "";
    if (year != null) {
      if (year.length() > 0) {
        try {
          Integer value = Integer.valueOf(year);
          toYY = String.valueOf(value.intValue());
        } catch (Exception ex) {
        }
      }
    }
    // The same month range as the start setters applies: 1 to 12 selects text, and 0 or below
    // leaves the end month empty.
    if (month > 0) {
      toMM = monthMMM[month];
    }
  }

  /**
   * 終了年月を設定する
   * @param year 終了年
   * @param month 終了月
   */
  public void setTo(int year, int month) {
    toYY = "";
    toMM = "";
    // As in setFrom(int, int), the end year is stored without checks.
    toYY = String.valueOf(year);
    if (month > 0) {
      toMM = monthMMM[month];
    }
  }
}
