/*
 * Pairs a variable name with an index, both held as strings that start empty until the setters
 * replace them.
 */
package com.zentevo.services.datalogging;

public class DLVarMap {
 private String varName="";
 private String varIndex="";
 public String dlvarGetName(){
  return varName;
 }
 public void dlvarSetName(String name){
  varName=name;
 }
 public String dlvarGetIndex(){
  return varIndex;
 }
 public void dlvarSetIndex(String index){
  varIndex=index;
 }

}
