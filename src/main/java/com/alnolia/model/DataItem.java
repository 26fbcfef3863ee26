/*
 * Holds a loosely typed record as a string-keyed map, and implements the response item, request
 * payload and server-entity interfaces. Typed getters read each value back through its text form,
 * so they work both on values put by the setters and on values left by Gson after JSON parsing. A
 * missing key yields a default such as 0, false, null or BOTH. Key supplies the map keys, and a
 * profile section's SchemaRow decides which keys become a list title and subtitle. getList and
 * get(key, class) turn nested Gson maps into typed objects and store the result back in place.
 */
package com.alnolia.model;

import android.text.Html;
import android.text.Spanned;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.alnolia.cache.Entity;
import com.alnolia.model.descriptor.schema.SchemaAttribute;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.ResponseItem;
import com.alnolia.ui.profile.list.Position;
import com.alnolia.utilities.Utility;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Every value lives in this map under a Key name, so all the typed accessors below are views over
 * the same entries.
 */
public class DataItem extends HashMap<String,Object> implements Map<String,Object>,ResponseItem.Item,ICVServiceTask.Payload, Entity.ServerEntity {

    public String getString(String key){
        // Any stored type goes through toString, so a Long 5 gives "5" and a Boolean true gives
        // "true"; the other getters parse this text.
        Object o= get(key);
        return o!=null ? o.toString() :null;
    }

    public void setString(String key,String value){
        put(key, value);
    }

    public void setLong(String key,long l){
        put(key, l);
    }
    public long getLong(String key){
        String s= getString(key);
        long r=0;
        if(s!=null){
            try{
                // Parsing as a double first accepts text such as "5.0", and "12.7" becomes 12
                // because the cast truncates; unparseable text leaves r at 0.
                r= (long) Double.parseDouble(s);
            }catch (NumberFormatException e){}
        }
        return r;
    }


    public void setFloat(String key,float l){
        put(key, l);
    }
    public float getFloat(String key){
        String s= getString(key);
        // Unlike getLong, text that is not a number throws NumberFormatException here; a missing
        // key gives 0.
        return s==null ? 0 : Float.parseFloat(s);
    }


    public void setBoolean(String key,boolean isTrue){
        put(key, isTrue);
    }

    public boolean getBoolean(String key){
        String s= getString(key);
        // Only "true", in any letter case, reads as true; missing or other text reads as false.
        return s==null ? false : Boolean.parseBoolean(s);
    }


    public void setLatLng(Position latLng){
        // A null position stores zero for both coordinates, so getLatLng then returns a position
        // at 0,0 rather than null.
        put( Key.latitude.name(), String.valueOf(latLng==null ? 0 :latLng.latitude) );
        put( Key.longitude.name(), String.valueOf(latLng!=null ? latLng.longitude :0) );
    }

    public Position getLatLng() {
        // Returns null unless both coordinates are present and non-null; stored text that is not a
        // number makes parseDouble throw.
        if (containsKey(Key.latitude.name()) && containsKey(Key.longitude.name())) {
            String lat = getString(Key.latitude.name());
            String lng = getString(Key.longitude.name());
            if (lat != null && lng != null) {
                double valueLat = Double.parseDouble(lat);
                double valueLng = Double.parseDouble(lng);
                return new Position(valueLat, valueLng);
            }

        }
        return null;
    }

    @Override
    public long getId(){
        // A missing id reads as 0.
        return getLong(Key.id.name());
    }
    @Override
    public void setId(long id){
        setLong(Key.id.name(), id );
    }
    @Override
    public Spanned getTitle(SchemaRow sectionRow){
        String s;
        // Each section kind picks the key that names the item, for example schoolName for
        // education and city for place; any other section uses type, then name.
        if(SchemaRow.Name.position.is(sectionRow.id) || SchemaRow.Name.patent.is(sectionRow.id) || SchemaRow.Name.publication.is(sectionRow.id) || SchemaRow.Name.base.is(sectionRow.id) ){
            s= getString(Key.title.name());
        }else if(SchemaRow.Name.education.is(sectionRow.id)){
            s= getString(Key.schoolName.name());
        }else if(SchemaRow.Name.exam.is(sectionRow.id) || SchemaRow.Name.project.is(sectionRow.id) || SchemaRow.Name.language.is(sectionRow.id) || SchemaRow.Name.certification.is(sectionRow.id) || SchemaRow.Name.course.is(sectionRow.id)){
            s= getString(Key.name.name());
        }else if(SchemaRow.Name.place.is(sectionRow.id) ){
            s= getString(Key.city.name());
        }else if(SchemaRow.Name.volunteer.is(sectionRow.id) ){
            s= getString(Key.organization.name());
        }else if(SchemaRow.Name.letter.is(sectionRow.id) ){
            s= getString(Key.addressee.name());
        }else {
            s= getString(Key.type.name());
            if(s==null)s=getString(Key.name.name());
        }

        // A missing value becomes an empty title rather than null, and the text is read as HTML,
        // so any tags in it are rendered.
        String value= s!=null ? s : "";

        return Html.fromHtml(value);
    }
    @Override
    public Spanned getSubtitle(SchemaRow sectionRow){
        String s;
        if(SchemaRow.Name.email.is(sectionRow.id)) {
            s= getString(Key.email.name());
        }else if(SchemaRow.Name.phone.is(sectionRow.id)) {
            s= getString(Key.number.name());
        }else if(SchemaRow.Name.place.is(sectionRow.id) ){
            s= getString(Key.address.name());
        }else if(SchemaRow.Name.position.is(sectionRow.id))
            s=  getString(Key.company.name());
        else if(SchemaRow.Name.education.is(sectionRow.id))
            s= getString(Key.fieldOfStudy.name());
        else if(SchemaRow.Name.website.is(sectionRow.id))
            s= getString(Key.url.name());
        else if(SchemaRow.Name.certification.is(sectionRow.id))
            s= getString(Key.authority.name());
        else if(SchemaRow.Name.publication.is(sectionRow.id))
            s= getString(Key.publisher.name());
        else if(SchemaRow.Name.volunteer.is(sectionRow.id))
            s= getString(Key.role.name());
        else if(SchemaRow.Name.base.is(sectionRow.id))
            s= getString(Key.subTitle.name());
        else
            s= getString(Key.value.name());

        // Unlike getTitle, a missing subtitle returns null, so callers can tell it apart from an
        // empty one.
        return s==null ? null : Html.fromHtml(s);
    }
    @Override
    public int getOrdering(){
        // Reads the same ordering key as getOrder, narrowed to int.
        return (int)getLong(Key.ordering.name());
    }
    @Override
    public void setOrdering(int index){
        setLong(Key.ordering.name(),index);
    }
    @Override
    public String prepareToSend(){
        Gson gson= Utility.gson();
        // Passing the runtime class makes Gson write the map entries as one JSON object.
        return gson.toJson(this, this.getClass());
    }

    public ICVDate getDate(String key) {
        String value= getString(key);
        ICVDate date;
        if(value==null) date=null;
        else {
            try {
                // Expects the yyyy.MM.dd form written by setDate; text that cannot be parsed
                // returns null instead of throwing.
                Date d = ICVDate.formatterJSON.parse(value);
                date = new ICVDate();
                date.setTime(d.getTime());
            } catch (ParseException e) {
                date=null;
            }
        }

        return date;
    }

    public void setDate(String key,ICVDate date) {
        // A null date keeps the key with a null value, which getDate reads back as null.
        put(key, date==null ? null : ICVDate.formatterJSON.format(date));
    }

    public SchemaAttribute.DateType getDateType(String key){
        String type=getString(key);
        SchemaAttribute.DateType dateType=SchemaAttribute.DateType.BOTH;
        if(type!=null){
            SchemaAttribute.DateType []dt= SchemaAttribute.DateType.values();
            for(SchemaAttribute.DateType value : dt){
                // The match is exact and case-sensitive; missing or unknown text falls back to
                // BOTH.
                if(value.name().equals(type)){
                    dateType=value;
                    break;
                }
            }

        }

        return  dateType;
    }
    public void setDateType(String key,SchemaAttribute.DateType dateType) {
        setString(key, dateType != null ? dateType.name() : null);
    }

    public static final String[] LANGUAGE_LEVELS={ "A1", "A2","B1","B2","C1","C2",};
    /*
    * A1 - beginner
       A2 - elementary
       B1 - intermediate
       B2 - upper intermediate
       C1 - advanced
       C2 - superior/fluent.
     */

    public SchemaAttribute.Gender getGender(String key){
        String type=getString(key);
        // Only a missing value or "M"/"m" gives M; any other text, including the lowercase "f"
        // written by setGender, gives F.
        return (type!=null && !SchemaAttribute.Gender.M.name().equalsIgnoreCase(type))
                ? SchemaAttribute.Gender.F
                : SchemaAttribute.Gender.M;
    }
    public void setGender(String key,SchemaAttribute.Gender gender) {
        setString(key, gender != null ? gender.name().toLowerCase() : null);
    }

    public DataItem copy(){
        DataItem copy=new DataItem();
        for(String key : this.keySet()){
            // Values are shared, not cloned, so nested lists or objects stay common to both maps.
            copy.put(key,this.get(key));
        }
        return copy;
    }

    public Object []getList(String key,Class objectClass){
        Object o=get(key);
        Object []a;
        // A JSON array parsed by Gson arrives as an ArrayList of LinkedTreeMap. Each element is
        // re-serialized and parsed as objectClass, so a list of two maps gives a two-element
        // objectClass array.
        if(o instanceof ArrayList){

            Gson gson= Utility.gson();

            ArrayList<LinkedTreeMap>source=(ArrayList<LinkedTreeMap>)o;
            a= (Object[]) Array.newInstance(objectClass,source.size());
            for(int i=0;i< source.size();i++){
                String s= gson.toJson(source.get(i));
                Object item = gson.fromJson(s, objectClass);
                a[i]=item;
            }

            // Replacing the list with the typed array means later calls skip the conversion and
            // take the cast below.
            put(key,a);
        }else
            a= (Object[]) o;
        return a;
    }

    public Object get(String key,Class objectClass){
        Object o=get(key);
        // Does the same conversion for a single nested JSON object and also stores it back under
        // the key; any other value comes back unchanged.
        if(o instanceof LinkedTreeMap){
                Gson gson= Utility.gson();
                String s= gson.toJson(o);
                o = gson.fromJson(s, objectClass);
                put(key,o);
            }
        return o;
    }



    /////////////////////////////////Entity////////////////////////////////////
    @Override
    public long getEntityVersion(){
        return getLong(Key.entityVersion.name());
    }
    @Override
    public long getParentEntityVersion(){
        return getLong(Key.parentEntityVersion.name());
    }
    @Override
    public void upgradeEntityVersion(){
        // A missing version reads as 0, so the first upgrade sets it to 1.
        long version= getEntityVersion() + 1;
        setLong(Key.entityVersion.name(), version);
    }

    @Override
    public long getOrder(){
        // Uses the same key as getOrdering, without narrowing to int.
        return  getLong(Key.ordering.name());
    }
    @Override
    public void setOrder(long order){
        setLong(Key.ordering.name(), order);
    }

    // Copies only the id and version keys.
    public DataItem getServerEntityWithoutInfo(){
        DataItem copy= new DataItem();
        for(String key:this.keySet()){
            if ( (  key.equals(Key.id.name()) || key.equals(Key.entityVersion.name()) || key.equals(Key.parentEntityVersion.name()) ) ){
                Object object= this.get(key);
                copy.put(key,object);
            }
        }
        return copy;
    }
    @Override
    public void setEntityVersion(long version){
        setLong(Key.entityVersion.name(), version);
    }

    @Override
    public void setParentEntityVersion(long version){
    setLong(Key.parentEntityVersion.name(), version);
    }

    /**
     * Constant names are the map keys and hence the JSON field names, so renaming one changes what
     * is read and sent.
     */
    public enum Key{
        accountId,firstName,lastName, verified, connectedToFacebook,connectedToLinkedin,
        plan,accountDevices,  id,
        entityVersion,parentEntityVersion, ordering,

        type,

        principalId,
        latitude,longitude,
        address,zipCode,city,countryCode,isPrimary,hide,
        email,number,value,
        title,company,schoolName,fieldOfStudy,statusDate,endDate,
        name,

        educationId,positionId,

        understandingListening,understandingReading,speakingInteraction,speakingProduction,writing,
        startDate,

        url,authority,
        publisher, role,
        organization,
        motherTongue,

        code,
        label,
        language,
        fontType,
        currentFontName,
        currentFontPath,
        exportModel,
        langCode,
        source,
        modelExport,
        photoId,
        isPhotoCircle,
        profile,
        custom,
        currentFontPostscriptName,data,enabled,
        labelSingle,fmt,subTitle,customSRowId,external,store,receipt,
        amazonReceiptId,amazonUserId,googleReceipt,
        externalFirstName,
        externalLastName,
        isGift,
        productType,
        productCode,
        sku,
        body,
        parent,
        project,
        addressee;

        public boolean is(String name){
            // Makes an exact, case-sensitive match against the constant's name.
            return name().equals(name);
        }
    }

}
