/*
 * Keeps a persisted map from reaction icon image names to usage scores and ranks the registered
 * reaction images by those scores. getInstance loads the map once through XMLPersistence and seeds
 * nine default entries when the loaded map is empty; save writes it back.
 */
package jp.brisalor.cam.config;

import images.ImageRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ReactIcon extends HashMap<String, Integer>{

  public static final String ReactionIconPrefix = "reaction_";

  private static ReactIcon reactIcon;
  
  public static ReactIcon getInstance(){
    if(reactIcon == null){
      reactIcon = (ReactIcon) XMLPersistence.load(ReactIcon.class, true);
      if(reactIcon.isEmpty()){
        int max = 10;
        // The pre-decrement gives the first default 9 and the last 1.
        reactIcon.put("reaction_normal1_ok_1.png", --max);
        reactIcon.put("reaction_normal2_like_1.png", --max);
        reactIcon.put("reaction_normal3_dislike_1.png", --max);
        reactIcon.put("reaction_normal4_star_1.png", --max);
        reactIcon.put("reaction_normal5_like_2.png", --max);
        reactIcon.put("reaction_emotion1_like_2.png", --max);
        reactIcon.put("reaction_emotion1_dislike_2.png", --max);
        reactIcon.put("reaction_emotion1_smile_1.png", --max);
        reactIcon.put("reaction_emotion3_sad_2.png", --max);
      }
    }
    return reactIcon;
  }
  
  public List<String> getReactIcons() {
    List<String> list = ImageRegistry.getImageNames(ReactIcon.ReactionIconPrefix);
    return list;
  }
  
  public List<String> getReactRecentIcons() {
    List<String> icons = getReactIcons();

    // Names missing from the map score 0; c2 - c1 puts higher scores first, e.g. scores 9 and 3
    // give -6, so the 9 sorts ahead.
    Collections.sort(icons, new Comparator<String>(){
      @Override
      public int compare(String o1, String o2) {
        int c1 = 0;
        if(reactIcon.containsKey(o1)) c1 = reactIcon.get(o1);
        int c2 = 0;
        if(reactIcon.containsKey(o2)) c2 = reactIcon.get(o2);
        return c2 - c1;
      }
    });
    List<String> list = new ArrayList<String>();
    // Fewer than nine registered images makes icons.get throw IndexOutOfBoundsException.
    for(int i = 0; i< 9; i++){
      String iconName = icons.get(i);
      list.add(iconName);
    }
    return list;
  }
  
  public synchronized void save() {
    XMLPersistence.store(this);
  }
  
}
