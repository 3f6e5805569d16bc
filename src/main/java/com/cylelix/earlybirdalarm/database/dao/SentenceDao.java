/*
 * Manages sentence rows, each filed under a category string. Sentences added here are marked
 * removable, categories are listed by grouping rows on the category column, and a category's
 * sentences are fetched by exact match.
 */
package com.cylelix.earlybirdalarm.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.cylelix.earlybirdalarm.database.DbContract;
import com.cylelix.earlybirdalarm.database.model.Sentence;
import com.cylelix.earlybirdalarm.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SentenceDao extends RuntimeExceptionDao<Sentence, Long> {

    public SentenceDao(Dao<Sentence, Long> dao) {
        super(dao);
    }

    /**
     * Language is left unset and removable is true. The return value is create's row count widened
     * to long, 1 when the insert succeeded, not the new row's id.
     */
    public long newSentence(String category, String sentence) {
        Sentence sentenceData = new Sentence();
        sentenceData.category = category;
        sentenceData.text = sentence;
        sentenceData.removable = true;
        return create(sentenceData);
    }

    /**
     * True when a row with this id was deleted; the removable flag is not checked here, so bundled
     * sentences are deleted too.
     */
    public boolean deleteSentence(long sentenceId) {
        int cnt = deleteById(sentenceId);
        if (cnt > 0) {
            return true;
        } else {
            return false;
        }
    }

    public Sentence readSentence(long sentenceId) {
        return queryForId(sentenceId);
    }

    public List<String> getAllCategories() {
        QueryBuilder<Sentence, Long> queryBuilder = queryBuilder();
        // Grouping yields one row per distinct category; an SQL error is logged and whatever was
        // collected, an empty list, is returned.
        queryBuilder.groupBy(DbContract.SENTENCE_CATEGORY);
        List<Sentence> sentenceList;
        ArrayList<String> result = new ArrayList<>();

        try {
            sentenceList = queryBuilder.query();
            if (sentenceList != null) {
                for (Sentence sentence : sentenceList) {
                    result.add(sentence.getCategory());
                }
            }
        } catch (SQLException e) {
            Logger.e(e);
        }
        return result;
    }

    public List<String> getCategoriesByLanguage() {
        QueryBuilder<Sentence, Long> queryBuilder = queryBuilder();
        // Runs the same grouped query as getAllCategories with no language condition, so it
        // returns the same list; errors are printed to the stack trace rather than logged.
        queryBuilder.groupBy(DbContract.SENTENCE_CATEGORY);
        List<Sentence> sentenceList;
        ArrayList<String> result = new ArrayList<>();

        try {
            sentenceList = queryBuilder.query();
            if (sentenceList != null) {
                for (Sentence sentence : sentenceList) {
                    result.add(sentence.getCategory());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<Sentence> getAllSentenceListByCategory(String category) {
        // Matches the category string exactly; a category with no rows gives an empty list.
        return queryForEq(DbContract.SENTENCE_CATEGORY, category);
    }
}
